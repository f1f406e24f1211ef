/*
 * Holds the JetS3t storage client settings for S3 keys under "s3service.", GS keys under
 * "gsservice.", shared "storage-service." keys, and the encryption and storage-class options. Each
 * setting is kept twice. One copy is a typed field read from ConfigProps in initFrom and
 * doUpdateFrom. The other is a Jets3tProperties object loaded from the raw Properties given to the
 * constructor. doToProperties writes the typed fields back as strings, toProperties adds the
 * Jets3tProperties entries, and most public setters write both copies so getJets3tProperties
 * agrees with the getters.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

import org.jets3t.service.Jets3tProperties;

public class Jets3tConfig extends BaseConfig implements AsConstants {
	/**
	 * The raw JetS3t property set exposed by getJets3tProperties; it is separate from the typed
	 * fields below and changes only through the constructor, clone, doUpdatedFrom, the setters
	 * that write it, or callers holding the returned reference.
	 */
	private Jets3tProperties    mJets3tProperties;
	private int                 mInternalErrorRetryMax;
	private boolean             mLiveMd5Disabled;
	private boolean             mS3HttpsOnly;
	/**
	 * Null when no "s3service.s3-endpoint" key was read, in which case doToProperties leaves the
	 * key out.
	 */
	private String              mS3EndPoint;
	private int                 mS3EndPointHttpPort;
	private int                 mS3EndPointHttpsPort;
	private boolean             mDnsBucketDisabled;
	private boolean             mStorageClassesEnabled;
	private String              mS3EndpointVirtualPath;
	private String              mRequestSignatureVersion;
	private String              mStorageClass;
	private String              mServerSideEncryption;
	private String              mServerSideEncryptionKeyId;
	private boolean             mGSHttpsOnly;
	private String              mGSEndPoint;
	private int                 mGSEndPointHttpPort;
	private int                 mGSEndPointHttpsPort;

	/**
	 * Defaults are seeded first and pProps is loaded over them, so any key present in pProps
	 * replaces the default; the label is the simple class name plus this instance's hash code,
	 * e.g. "Jets3tConfig-12345".
	 */
	public Jets3tConfig(Properties pProps) {
		super(pProps);
		mJets3tProperties = ensureJetDefaults();
		mJets3tProperties.loadAndReplaceProperties(pProps,
				this.getClass().getSimpleName() + "-" + hashCode());
	}

	private Jets3tProperties ensureJetDefaults() {
		// Builds a new set with a few fixed defaults: the GS endpoint from GS_DEFAULT_HOSTNAME,
		// live MD5 disabled, and HTTPS-only off for S3 and GS. The constructor and clone both load
		// real values over it, so these defaults hold only for keys the loaded properties lack.
		Jets3tProperties result = new Jets3tProperties();
		result.setProperty("gsservice.gs-endpoint", GS_DEFAULT_HOSTNAME);
		result.setProperty("storage-service.disable-live-md5", String.valueOf(true)); // on by default
		result.setProperty("storage-service.disable-live-md5", String.valueOf(true)); // on by default
		result.setProperty("s3service.https-only", String.valueOf(false)); // off by default
		result.setProperty("gsservice.https-only", String.valueOf(false));
		return result;
	}

	@Override
	protected void initFrom(ConfigProps pProps) {
		super.initFrom(pProps);
		// Absent keys take fixed defaults: 5 retries, ports 80 and 443, live MD5 disabled, storage
		// classes enabled, HTTPS-only and DNS-bucket disabling off, the GS endpoint from
		// GS_DEFAULT_HOSTNAME, and null for the other strings.
		mInternalErrorRetryMax = pProps.getIntProperty("storage-service.internal-error-retry-max", 5);
		mLiveMd5Disabled = pProps.getBoolProperty("storage-service.disable-live-md5", true);
		mS3HttpsOnly = pProps.getBoolProperty("s3service.https-only", false);
		mS3EndPoint = pProps.getStringProperty("s3service.s3-endpoint", null);
		mS3EndPointHttpPort = pProps.getIntProperty("s3service.s3-endpoint-http-port", 80);
		mS3EndPointHttpsPort = pProps.getIntProperty("s3service.s3-endpoint-https-port",
				443);
		mDnsBucketDisabled = pProps.getBoolProperty("s3service.disable-dns-buckets",
				false);
		mStorageClassesEnabled = pProps.getBoolProperty("s3service.enable-storage-classes",
				true);
		mS3EndpointVirtualPath = pProps
				.getStringProperty("s3service.s3-endpoint-virtual-path", null);
		mRequestSignatureVersion = pProps.getStringProperty("storage-service.request-signature-version",
				null);
		mStorageClass = pProps.getStringProperty("storage-class", null);
		mServerSideEncryption = pProps.getStringProperty("server-side-encryption",
				null);
		mServerSideEncryptionKeyId = pProps.getStringProperty(
				"server-side-encryption-aws-kms-key-id", null);
		mGSHttpsOnly = pProps.getBoolProperty("gsservice.https-only", false);
		mGSEndPoint = pProps.getStringProperty("gsservice.gs-endpoint", GS_DEFAULT_HOSTNAME);
		mGSEndPointHttpPort = pProps.getIntProperty("gsservice.gs-endpoint-http-port", 80);
		mGSEndPointHttpsPort = pProps.getIntProperty("gsservice.gs-endpoint-https-port", 443);
	}

	@Override
	protected void doUpdateFrom(ConfigProps pProps) {
		super.doUpdateFrom(pProps);
		// Each default is the field's current value, so a key missing from pProps leaves that
		// field unchanged; for example, pProps holding only "s3service.https-only=true" sets
		// mS3HttpsOnly and keeps a retry maximum of 5 at 5. Only the typed fields change here, not
		// mJets3tProperties.
		mInternalErrorRetryMax = pProps.getIntProperty("storage-service.internal-error-retry-max",
				getInternalErrorRetryMax());
		mLiveMd5Disabled = pProps.getBoolProperty("storage-service.disable-live-md5", isLiveMd5Disabled());
		mS3HttpsOnly = pProps.getBoolProperty("s3service.https-only", isS3HttpsOnly());
		mS3EndPoint = pProps.getStringProperty("s3service.s3-endpoint", getS3EndPoint());
		mS3EndPointHttpPort = pProps.getIntProperty("s3service.s3-endpoint-http-port",
				getS3EndPointHttpPort());
		mS3EndPointHttpsPort = pProps.getIntProperty("s3service.s3-endpoint-https-port",
				getS3EndPointHttpsPort());
		mDnsBucketDisabled = pProps.getBoolProperty("s3service.disable-dns-buckets",
				isDnsBucketDisabled());
		mStorageClassesEnabled = pProps.getBoolProperty("s3service.enable-storage-classes",
				isStorageClassesEnabled());
		mS3EndpointVirtualPath = pProps.getStringProperty("s3service.s3-endpoint-virtual-path",
				getS3EndpointVirtualPath());
		mRequestSignatureVersion = pProps.getStringProperty("storage-service.request-signature-version",
				getRequestSignatureVersion());
		mStorageClass = pProps.getStringProperty("storage-class", getStorageClass());
		mServerSideEncryption = pProps.getStringProperty("server-side-encryption",
				getServerSideEncryption());
		mServerSideEncryptionKeyId = pProps.getStringProperty(
				"server-side-encryption-aws-kms-key-id", getServerSideEncryptionKeyId());
		mGSHttpsOnly = pProps.getBoolProperty("gsservice.https-only", isGSHttpsOnly());
		mGSEndPoint = pProps.getStringProperty("gsservice.gs-endpoint", getGSEndPoint());
		mGSEndPointHttpPort = pProps.getIntProperty("gsservice.gs-endpoint-http-port",
				getGSEndPointHttpPort());
		mGSEndPointHttpsPort = pProps.getIntProperty("gsservice.gs-endpoint-https-port",
				getGSEndPointHttpsPort());
	}

	@Override
	protected void doToProperties(Properties pProps) {
		super.doToProperties(pProps);
		// Ints and booleans are always written, but each string is written only when non-null, so
		// a null endpoint leaves no key and reading the result back through initFrom gives null
		// again rather than the text "null".
		pProps.setProperty("storage-service.internal-error-retry-max",
				String.valueOf(getInternalErrorRetryMax()));
		pProps.setProperty("storage-service.disable-live-md5",
				String.valueOf(isLiveMd5Disabled())); // on by default
		pProps.setProperty("s3service.https-only", String.valueOf(isS3HttpsOnly())); // off by default
		if (getS3EndPoint() != null)
			pProps.setProperty("s3service.s3-endpoint", String.valueOf(getS3EndPoint()));
		pProps.setProperty("s3service.s3-endpoint-http-port",
				String.valueOf(getS3EndPointHttpPort()));
		pProps.setProperty("s3service.s3-endpoint-https-port",
				String.valueOf(getS3EndPointHttpsPort()));
		pProps.setProperty("s3service.disable-dns-buckets",
				String.valueOf(isDnsBucketDisabled()));
		pProps.setProperty("s3service.enable-storage-classes",
				String.valueOf(isStorageClassesEnabled()));
		if (getS3EndpointVirtualPath() != null)
			pProps.setProperty("s3service.s3-endpoint-virtual-path",
					String.valueOf(getS3EndpointVirtualPath()));
		if (getRequestSignatureVersion() != null)
			pProps.setProperty("storage-service.request-signature-version",
					String.valueOf(getRequestSignatureVersion()));
		if (getStorageClass() != null)
			pProps.setProperty("storage-class", String.valueOf(getStorageClass()));
		if (getServerSideEncryption() != null)
			pProps.setProperty("server-side-encryption",
					String.valueOf(getServerSideEncryption()));
		if (getServerSideEncryptionKeyId() != null)
			pProps.setProperty("server-side-encryption-aws-kms-key-id",
					String.valueOf(getServerSideEncryptionKeyId()));
		pProps.setProperty("gsservice.https-only", String.valueOf(isGSHttpsOnly())); // off by default
		// Unlike the S3 endpoint, this one starts from GS_DEFAULT_HOSTNAME in initFrom, though
		// setGSEndPoint can still set it to null.
		if (getGSEndPoint() != null)
			pProps.setProperty("gsservice.gs-endpoint", String.valueOf(getGSEndPoint()));
		pProps.setProperty("gsservice.gs-endpoint-http-port",
				String.valueOf(getGSEndPointHttpPort()));
		pProps.setProperty("gsservice.gs-endpoint-https-port",
				String.valueOf(getGSEndPointHttpsPort()));
	}

	public int getInternalErrorRetryMax() {
		return mInternalErrorRetryMax;
	}

	public boolean isLiveMd5Disabled() {
		return mLiveMd5Disabled;
	}

	public boolean isS3HttpsOnly() {
		return mS3HttpsOnly;
	}

	public String getS3EndPoint() {
		return mS3EndPoint;
	}

	public int getS3EndPointHttpPort() {
		return mS3EndPointHttpPort;
	}

	public int getS3EndPointHttpsPort() {
		return mS3EndPointHttpsPort;
	}

	public boolean isDnsBucketDisabled() {
		return mDnsBucketDisabled;
	}

	public boolean isStorageClassesEnabled() {
		return mStorageClassesEnabled;
	}

	public String getS3EndpointVirtualPath() {
		return mS3EndpointVirtualPath;
	}

	public String getRequestSignatureVersion() {
		return mRequestSignatureVersion;
	}

	public String getStorageClass() {
		return mStorageClass;
	}

	public String getServerSideEncryption() {
		return mServerSideEncryption;
	}

	public String getServerSideEncryptionKeyId() {
		return mServerSideEncryptionKeyId;
	}

	public boolean isGSHttpsOnly() {
		return mGSHttpsOnly;
	}

	public String getGSEndPoint() {
		return mGSEndPoint;
	}

	public int getGSEndPointHttpPort() {
		return mGSEndPointHttpPort;
	}

	public int getGSEndPointHttpsPort() {
		return mGSEndPointHttpsPort;
	}

	@Override
	public Jets3tConfig clone() {
		// The copy gets its own Jets3tProperties, seeded with defaults and then loaded from this
		// instance's entries, so it does not share the property object with the source; the label
		// uses the source's hash code, not the copy's.
		Jets3tConfig result = (Jets3tConfig) super.clone();
		result.mJets3tProperties = ensureJetDefaults();
		result.mJets3tProperties.loadAndReplaceProperties(mJets3tProperties.getProperties(),
				this.getClass().getSimpleName() + "-" + hashCode());
		return result;
	}

	/**
	 * Loads every entry of pProps over the JetS3t property set under a label containing
	 * "-update-"; the typed fields are updated separately in doUpdateFrom.
	 */
	protected void doUpdatedFrom(ConfigProps pProps) {
		// update jets3t properties
		mJets3tProperties.loadAndReplaceProperties(pProps.getProperties(),
				this.getClass().getSimpleName() + "-update-" + hashCode());
	}

	@Override
	public Properties toProperties() {
		// Adds every JetS3t entry to the base result, so keys that exist only in
		// mJets3tProperties, such as raw keys loaded by the constructor that have no typed field,
		// also appear in the output.
		Properties result = super.toProperties();
		addAllProperties(mJets3tProperties.getProperties(), result);
		return result;
	}

	/**
	 * Returns the live object, so changes made through it do not reach the typed fields or their
	 * getters.
	 */
	public Jets3tProperties getJets3tProperties() {
		return mJets3tProperties;
	}

	public void setS3EndPoint(String pS3EndPoint) {
		// Writes the JetS3t entry and the field together so both report the same endpoint; the
		// other setters down to setRequestSignatureVersion follow this pattern.
		mJets3tProperties.setProperty("s3service.s3-endpoint", pS3EndPoint);
		mS3EndPoint = pS3EndPoint;
	}

	public void setGSEndPoint(String pGSEndPoint) {
		mJets3tProperties.setProperty("gsservice.gs-endpoint", pGSEndPoint);
		mGSEndPoint = pGSEndPoint;
	}

	public void setDnsBucketDisabled(boolean pVal) {
		mJets3tProperties.setProperty("s3service.disable-dns-buckets", String.valueOf(pVal));
		mDnsBucketDisabled = pVal;
	}

	public void setS3HttpsOnly(boolean pVal) {
		mJets3tProperties.setProperty("s3service.https-only", String.valueOf(pVal));
		mS3HttpsOnly = pVal;
	}

	public void setS3EndPointHttpPort(int pPort) {
		mJets3tProperties.setProperty("s3service.s3-endpoint-http-port",
				String.valueOf(pPort));
		mS3EndPointHttpPort = pPort;
	}

	public void setS3EndPointHttpsPort(int pPort) {
		mJets3tProperties.setProperty("s3service.s3-endpoint-https-port",
				String.valueOf(pPort));
		mS3EndPointHttpsPort = pPort;
	}

	public void setS3EndpointVirtualPath(String pPath) {
		mJets3tProperties.setProperty("s3service.s3-endpoint-virtual-path", pPath);
		mS3EndpointVirtualPath = pPath;
	}

	public void setGSHttpsOnly(boolean pVal) {
		mJets3tProperties.setProperty("gsservice.https-only", String.valueOf(pVal));
		mGSHttpsOnly = pVal;
	}

	public void setGSEndPointHttpPort(int pPort) {
		mJets3tProperties.setProperty("gsservice.gs-endpoint-http-port", String.valueOf(pPort));
		mGSEndPointHttpPort = pPort;
	}

	public void setGSEndPointHttpsPort(int pPort) {
		mJets3tProperties.setProperty("gsservice.gs-endpoint-https-port",
				String.valueOf(pPort));
		mGSEndPointHttpsPort = pPort;
	}

	public void setRequestSignatureVersion(String pRequestSignatureVersion) {
		mJets3tProperties.setProperty("storage-service.request-signature-version",
				pRequestSignatureVersion);
		mRequestSignatureVersion = pRequestSignatureVersion;
	}

	public SignatureVersion getSignatureVersion() {
		// Parses the stored signature string with SignatureVersion.fromString; setSignatureVersion
		// converts the other way through setRequestSignatureVersion, so it updates both copies.
		return SignatureVersion.fromString(getRequestSignatureVersion());
	}

	public void setSignatureVersion(SignatureVersion pSignatureVersion) {
		setRequestSignatureVersion(SignatureVersion.toString(pSignatureVersion));
	}

	public void setStorageClass(S3Options.StorageClass pStorageClass) {
		// A null argument is ignored, so the value cannot be cleared here; this setter and the two
		// encryption setters below change only the field, not mJets3tProperties.
		if (pStorageClass != null)
			mStorageClass = pStorageClass.name();
	}

	public void setServerSideEncryption(S3Options.ServerSideEncryption pServerSideEncryption) {
		if (pServerSideEncryption != null)
			mServerSideEncryption = pServerSideEncryption.name();
	}

	public void setServerSideEncryptionKeyId(String pServerSideEncryptionKeyId) {
		if (pServerSideEncryptionKeyId != null)
			mServerSideEncryptionKeyId = pServerSideEncryptionKeyId;
	}

	public boolean isValidServerSideEncryptionKeyId() {
		// True only for a non-null, non-empty id; an empty string gives false, and so does an id
		// that was never set.
		return (mServerSideEncryptionKeyId != null && mServerSideEncryptionKeyId.length() > 0);
	}
}
