/*
 * Holds the S3 session settings, read from and written back to flat Properties under
 * "solrafen.session.*" keys, together with three nested configs (Jets3t, HTTP client, transfer)
 * that are built from the same Properties. initFrom fills every session field from the properties,
 * using hard defaults for missing keys. doUpdateFrom overlays only the keys that are present and
 * keeps each current value otherwise. doToProperties and toProperties turn the state back into
 * Properties, with the nested configs' properties merged into the result. clone gives the copy its
 * own nested configs, and the I/O-monitoring accessors pass through to the transfer config.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Properties;

public class StorageServiceConfig extends BaseConfig implements AsConstants, StorageConfig {

    /**
     * Built in the constructor and replaced by its own clone in clone(); its properties are merged
     * into toProperties().
     */
    private Jets3tConfig mJets3tConfig;
    private HttpClientConfig mHttpConfig;
    private TransferConfig mTransferConfig;
    /**
     * Never read from or written to Properties by this class; only setServiceRegion changes it.
     */
    private String mServiceRegion;

    private boolean mInputUriUseDnsBucket;
    /**
     * Kept as a free-form string ("NONE" by default); nothing here checks it against a fixed set
     * of values.
     */
    private String mCheckBucketStatus;
    private boolean mCheckBucketTransfer;
    /**
     * Defaults to 900000 in initFrom; no unit is applied or checked here.
     */
    private long mCheckBucketFrequency;

    public StorageServiceConfig(Properties pProps) {
        super(pProps);
        // Only the Jets3t config is shielded from a null argument, which is swapped for an empty
        // Properties; the HTTP and transfer configs receive pProps exactly as given.
        mJets3tConfig = new Jets3tConfig(pProps == null ? new Properties() : pProps);
        mHttpConfig = new HttpClientConfig(pProps);
        mTransferConfig = new TransferConfig(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);
        // Each key falls back to a fixed default when absent, so a fresh instance is fully
        // populated even from empty Properties.
        mInputUriUseDnsBucket = pProps.getBoolProperty("solrafen.session.input-uri.use-dns-bucket", false);
        mCheckBucketStatus = pProps.getStringProperty("solrafen.session.check-bucket-status", "NONE");
        mCheckBucketTransfer = pProps.getBoolProperty("solrafen.session.check-bucket.transfer", true);
        mCheckBucketFrequency = pProps.getLongProperty("solrafen.session.check-bucket.frequency", 900000L);
        mRetrieveBucketVersioning = pProps.getBoolProperty("solrafen.session.retrieve-bucket-versioning", false);
        mBucketVersioningAssumed = pProps.getBoolProperty("solrafen.session.assumed-bucket-versioning", false);
        mListChunkSize = pProps.getIntProperty("solrafen.session.list.chunk-size", 1000);
        mMultipartSupport = pProps.getBoolProperty("solrafen.session.support.multipart-upload", true);
        mS3FoxFolderSupport = pProps.getBoolProperty("solrafen.session.support.s3fox-folder", false);
        mIoMonitoringAutoEnabled = pProps.getBoolProperty("solrafen.io-monitor.auto-enabled", true);
        mTxRecorderEnabled = pProps.getBoolProperty("solrafen.session.txrecorder.enabled", true);
        mJobMaxRetryCount = pProps.getIntProperty("solrafen.session.job.max-retry-count", 15);
        mBrowseMaxThreads = pProps.getIntProperty("solrafen.session.browse.max-thread", 15);
        mBrowsePartialIncluded = pProps.getBoolProperty("solrafen.session.browse.partial.include", true);
        mBrowsePartialExt = pProps.getStringProperty("solrafen.session.browse.partial.ext", ".partial");
        mBrowsePartialWithDetails = pProps.getBoolProperty("solrafen.session.browse.partial.include-details", false);
        mMkdirAllowed = pProps.getBoolProperty("solrafen.session.browse.mkdir.allowed", true);
        mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink", false);

        // The default key comes from an overridable method, so a subclass can change it without
        // touching this method.
        mSolrafenTransferMetaKey = pProps.getStringProperty("solrafen.session.solrafen-transfer-meta.key", getDefaultSolrafenTransferMetaKey());
        mSolrafenTransferMetaValue = pProps.getStringProperty("solrafen.session.solrafen-transfer-meta.value", "true");
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);
        // Each fallback is the field's current value, so a key missing from pProps leaves that
        // setting unchanged. For example, if the chunk size is 500 and pProps has no
        // list.chunk-size key, it stays 500 rather than returning to 1000.
        mInputUriUseDnsBucket = pProps.getBoolProperty("solrafen.session.input-uri.use-dns-bucket", isInputUriUseDnsBucket());
        mCheckBucketStatus = pProps.getStringProperty("solrafen.session.check-bucket-status", getCheckBucketStatus());
        mCheckBucketTransfer = pProps.getBoolProperty("solrafen.session.check-bucket.transfer", isCheckBucketTransfer());
        mCheckBucketFrequency = pProps.getLongProperty("solrafen.session.check-bucket.frequency", getCheckBucketFrequency());
        mRetrieveBucketVersioning = pProps.getBoolProperty("solrafen.session.retrieve-bucket-versioning", isRetrieveBucketVersioning());
        mBucketVersioningAssumed = pProps.getBoolProperty("solrafen.session.assumed-bucket-versioning", isBucketVersioningAssumed());
        mListChunkSize = pProps.getIntProperty("solrafen.session.list.chunk-size", getListChunkSize());
        mMultipartSupport = pProps.getBoolProperty("solrafen.session.support.multipart-upload", hasMultipartSupport());
        mS3FoxFolderSupport = pProps.getBoolProperty("solrafen.session.support.s3fox-folder", hasS3FoxFolderSupport());
        mIoMonitoringAutoEnabled = pProps.getBoolProperty("solrafen.io-monitor.auto-enabled", isIoMonitoringAutoEnabled());
        mTxRecorderEnabled = pProps.getBoolProperty("solrafen.session.txrecorder.enabled", isTxRecorderEnabled());
        mJobMaxRetryCount = pProps.getIntProperty("solrafen.session.job.max-retry-count", getJobMaxRetryCount());
        mBrowseMaxThreads = pProps.getIntProperty("solrafen.session.browse.max-thread", getBrowseMaxThreads());
        mBrowsePartialIncluded = pProps.getBoolProperty("solrafen.session.browse.partial.include", isBrowsePartialIncluded());
        mBrowsePartialExt = pProps.getStringProperty("solrafen.session.browse.partial.ext", getBrowsePartialExt());
        mBrowsePartialWithDetails = pProps.getBoolProperty("solrafen.session.browse.partial.include-details", isBrowsePartialWithDetails());
        mMkdirAllowed = pProps.getBoolProperty("solrafen.session.browse.mkdir.allowed", isMkdirAllowed());
        mSymlinkSupport = pProps.getBoolProperty("solrafen.session.support.symlink", isSymlinkSupport());
        // On update the fallback is the current key, not getDefaultSolrafenTransferMetaKey(), so a
        // key set earlier survives an update that omits it.
        mSolrafenTransferMetaKey = pProps.getStringProperty("solrafen.session.solrafen-transfer-meta.key", getSolrafenTransferMetaKey());
        mSolrafenTransferMetaValue = pProps.getStringProperty("solrafen.session.solrafen-transfer-meta.value", getSolrafenTransferMetaValue());
    }

    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);
        pProps.setProperty("solrafen.session.input-uri.use-dns-bucket", String.valueOf(isInputUriUseDnsBucket()));
        // String.valueOf on a null String yields the text "null", so without this guard a null
        // status would be stored as the literal value "null" and read back as that string.
        if (getCheckBucketStatus() != null) {
            pProps.setProperty("solrafen.session.check-bucket-status", String.valueOf(getCheckBucketStatus()));
        }
        pProps.setProperty("solrafen.session.check-bucket.transfer", String.valueOf(isCheckBucketTransfer()));
        pProps.setProperty("solrafen.session.check-bucket.frequency", String.valueOf(getCheckBucketFrequency()));
        pProps.setProperty("solrafen.session.retrieve-bucket-versioning", String.valueOf(isRetrieveBucketVersioning()));
        pProps.setProperty("solrafen.session.assumed-bucket-versioning", String.valueOf(isBucketVersioningAssumed()));
        pProps.setProperty("solrafen.session.list.chunk-size", String.valueOf(getListChunkSize()));
        pProps.setProperty("solrafen.session.support.multipart-upload", String.valueOf(hasMultipartSupport()));
        pProps.setProperty("solrafen.session.support.s3fox-folder", String.valueOf(hasS3FoxFolderSupport()));
        pProps.setProperty("solrafen.io-monitor.auto-enabled", String.valueOf(isIoMonitoringAutoEnabled()));
        pProps.setProperty("solrafen.session.txrecorder.enabled", String.valueOf(isTxRecorderEnabled()));
        pProps.setProperty("solrafen.session.job.max-retry-count", String.valueOf(getJobMaxRetryCount()));
        pProps.setProperty("solrafen.session.browse.max-thread", String.valueOf(getBrowseMaxThreads()));
        pProps.setProperty("solrafen.session.browse.partial.include", String.valueOf(isBrowsePartialIncluded()));
        // Same guard as for the bucket status, so a null extension is left out instead of being
        // written as "null".
        if (getBrowsePartialExt() != null) {
            pProps.setProperty("solrafen.session.browse.partial.ext", String.valueOf(getBrowsePartialExt()));
        }
        pProps.setProperty("solrafen.session.browse.partial.include-details", String.valueOf(isBrowsePartialWithDetails()));
        pProps.setProperty("solrafen.session.browse.mkdir.allowed", String.valueOf(isMkdirAllowed()));
        pProps.setProperty("solrafen.session.support.symlink", String.valueOf(isSymlinkSupport()));
        // Setting either meta key or value to an empty string is still written out, and that empty
        // value turns isSolrafenTransferMetaPresent() off after a reload.
        if (getSolrafenTransferMetaKey() != null) {
            pProps.setProperty("solrafen.session.solrafen-transfer-meta.key", String.valueOf(getSolrafenTransferMetaKey()));
        }
        if (getSolrafenTransferMetaValue() != null) {
            pProps.setProperty("solrafen.session.solrafen-transfer-meta.value", String.valueOf(getSolrafenTransferMetaValue()));
        }
    }

    public boolean isInputUriUseDnsBucket() {
        return mInputUriUseDnsBucket;
    }

    public String getCheckBucketStatus() {
        return mCheckBucketStatus;
    }

    public boolean isCheckBucketTransfer() {
        return mCheckBucketTransfer;
    }

    public long getCheckBucketFrequency() {
        return mCheckBucketFrequency;
    }

    private boolean mRetrieveBucketVersioning;
    private boolean mBucketVersioningAssumed;
    private int mListChunkSize;
    private boolean mMultipartSupport;
    private boolean mS3FoxFolderSupport;
    private boolean mIoMonitoringAutoEnabled;
    private boolean mTxRecorderEnabled;
    private int mJobMaxRetryCount;
    private int mBrowseMaxThreads;
    private boolean mBrowsePartialIncluded;
    private String mBrowsePartialExt;
    private boolean mBrowsePartialWithDetails;
    private boolean mMkdirAllowed;
    private boolean mSymlinkSupport;

    public boolean isRetrieveBucketVersioning() {
        return mRetrieveBucketVersioning;
    }

    public boolean isBucketVersioningAssumed() {
        return mBucketVersioningAssumed;
    }

    public int getListChunkSize() {
        return mListChunkSize;
    }

    public boolean hasMultipartSupport() {
        return mMultipartSupport;
    }

    public boolean hasS3FoxFolderSupport() {
        return mS3FoxFolderSupport;
    }

    public boolean isIoMonitoringAutoEnabled() {
        return mIoMonitoringAutoEnabled;
    }

    public boolean isTxRecorderEnabled() {
        return mTxRecorderEnabled;
    }

    public int getJobMaxRetryCount() {
        return mJobMaxRetryCount;
    }

    public int getBrowseMaxThreads() {
        return mBrowseMaxThreads;
    }

    public boolean isBrowsePartialIncluded() {
        return mBrowsePartialIncluded;
    }

    public String getBrowsePartialExt() {
        return mBrowsePartialExt;
    }

    public boolean isBrowsePartialWithDetails() {
        return mBrowsePartialWithDetails;
    }

    public boolean isMkdirAllowed() {
        return mMkdirAllowed;
    }

    public boolean isSymlinkSupport() {
        return mSymlinkSupport;
    }

    private String mSolrafenTransferMetaKey;
    private String mSolrafenTransferMetaValue;

    public String getSolrafenTransferMetaKey() {
        return mSolrafenTransferMetaKey;
    }

    public String getSolrafenTransferMetaValue() {
        return mSolrafenTransferMetaValue;
    }

    /**
     * Used only by initFrom as the fallback for the transfer-meta key.
     */
    protected String getDefaultSolrafenTransferMetaKey() {
        return "solrafen.transfer";
    }

    /**
     * Overridden to clone the three nested configs explicitly, so changing the copy's transfer or
     * HTTP settings does not change the original's.
     */
    @Override
    public StorageServiceConfig clone() {
        StorageServiceConfig result = (StorageServiceConfig) super.clone();
        result.mJets3tConfig = mJets3tConfig.clone();
        result.mHttpConfig = mHttpConfig.clone();
        result.mTransferConfig = mTransferConfig.clone();
        return result;
    }

    /**
     * Forwards the same ConfigProps to each nested config's updateFrom, so all three can pick up
     * new values from a single source.
     */
    protected void doUpdatedFrom(ConfigProps pProps) {
        mJets3tConfig.updateFrom(pProps);
        mHttpConfig.updateFrom(pProps);
        mTransferConfig.updateFrom(pProps);
    }

    /**
     * Starts from the base class's properties, which include what doToProperties adds, and then
     * merges in the Jets3t, HTTP and transfer properties in that order.
     */
    @Override
    public Properties toProperties() {
        Properties result = super.toProperties();
        addAllProperties(mJets3tConfig.toProperties(), result);
        addAllProperties(mHttpConfig.toProperties(), result);
        addAllProperties(mTransferConfig.toProperties(), result);
        return result;
    }

    public Jets3tConfig getJets3tConfig() {
        return mJets3tConfig;
    }

    public HttpClientConfig getHttpConfig() {
        return mHttpConfig;
    }

    public TransferConfig getTransferConfig() {
        return mTransferConfig;
    }

    /**
     * The I/O-monitoring values live only in the transfer config; these accessors read from it, so
     * its updateFrom or toProperties reflect them.
     */
    public int getIoMonitoringExpectedRateKbps() {
        return mTransferConfig.getIoMonitoringExpectedRateKbps();
    }

    public int getIoMonitoringHaltThreshold() {
        return mTransferConfig.getIoMonitoringHaltThreshold();
    }

    public int getIoMonitoringFirstDelay() {
        return mTransferConfig.getIoMonitoringFirstDelay();
    }

    public int getIoMonitoringPeriod() {
        return mTransferConfig.getIoMonitoringPeriod();
    }

    /**
     * Writes through to the shared transfer config, so the new rate is visible through
     * getTransferConfig() and is emitted by toProperties().
     */
    public void setIoMonitoringExpectedRateKbps(int pIoMonitorExpectRateKbps) {
        mTransferConfig.setIoMonitoringExpectedRateKbps(pIoMonitorExpectRateKbps);
    }

    public String getServiceRegion() {
        return mServiceRegion;
    }

    public void setServiceRegion(String pServiceRegion) {
        this.mServiceRegion = pServiceRegion;
    }

    /**
     * Like the other setters below, this changes only the in-memory field; doToProperties writes
     * the new value out next time.
     */
    public void setBrowseMaxThreads(int pNb) {
        this.mBrowseMaxThreads = pNb;
    }

    public void setCheckBucketTransfer(boolean pCheckBucketTransfer) {
        this.mCheckBucketTransfer = pCheckBucketTransfer;
    }

    public void setRetrieveBucketVersioning(boolean pRetrieveBucketVersioning) {
        this.mRetrieveBucketVersioning = pRetrieveBucketVersioning;
    }

    public void setBucketVersioningAssumed(boolean pBucketVersioningAssumed) {
        this.mBucketVersioningAssumed = pBucketVersioningAssumed;
    }

    public void setJobMaxRetryCount(int pJobMaxRetryCount) {
        this.mJobMaxRetryCount = pJobMaxRetryCount;
    }

    public void setTxRecorderEnabled(boolean pTxRecorderEnabled) {
        this.mTxRecorderEnabled = pTxRecorderEnabled;
    }

    /**
     * Both key and value must be non-null and non-empty. With the defaults ("solrafen.transfer",
     * "true") this is true; setting either property to an empty string turns it off.
     */
    public boolean isSolrafenTransferMetaPresent() {
        return mSolrafenTransferMetaKey != null && ! mSolrafenTransferMetaKey.isEmpty() && mSolrafenTransferMetaValue != null && ! mSolrafenTransferMetaValue.isEmpty();
    }

    public void setS3FoxFolderSupport(boolean pSupport) {
        this.mS3FoxFolderSupport = pSupport;
    }
}
