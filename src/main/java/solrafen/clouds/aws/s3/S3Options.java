/*
 * Maps the storage-class, server-side-encryption and KMS key-id settings onto jets3t storage
 * objects. Each option class accepts a text value and matches it case-insensitively against an
 * enum's name or alias. It then sets the matching field or metadata on the object, or rejects
 * unknown text through throwInvalid. configureOptions reads the values from the service's jets3t
 * config and applies the key id, then the encryption algorithm, then the storage class.
 * getAvailableQueryOptions exposes the same three option instances to the inherited query parsing.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.remote.QueryOptions;

import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Options extends QueryOptions<StorageObject>
{
	/**
	 * Each constant may carry an alias that is also accepted as input; STANDARD_IA also matches
	 * "INFREQUENT_ACCESS".
	 */
	public enum StorageClass
	{
		STANDARD(null), REDUCED_REDUNDANCY(null), STANDARD_IA("INFREQUENT_ACCESS");

		public static final StorageClass DEFAULT = STANDARD;

		/**
		 * Matches either the name or the alias, ignoring case; a null value matches nothing.
		 */
		boolean accept(final String pValue)
		{
			return name().equalsIgnoreCase(pValue) || (mAlias != null && mAlias.equalsIgnoreCase(pValue));
		}

		StorageClass(final String pAlias)
		{
			mAlias = pAlias;
		}

		/**
		 * Null, empty or unknown text all yield DEFAULT, so this never fails; for example,
		 * "standard_ia" and "infrequent_access" both give STANDARD_IA, while "glacier" gives
		 * STANDARD.
		 */
		public static StorageClass fromString(final String pValue)
		{
			StorageClass cl = DEFAULT;

			if (pValue == null || pValue.length() <= 0) {
				return cl;
			}

			for (final StorageClass x : values()) {
				if (x.accept(pValue)) {
					cl = x;
					break;
				}
			}

			return cl;
		}

		private final String mAlias;
	}

	/**
	 * Each constant carries the header value sent to S3, such as "aws:kms" for AWS_KMS.
	 */
	public enum ServerSideEncryption
	{
		NONE(""), AES256("AES256"), AWS_KMS("aws:kms");

		public static ServerSideEncryption DEFAULT = NONE;

		/**
		 * Accepts the constant's name or its header value, ignoring case, so "AWS_KMS" and
		 * "aws:kms" both select AWS_KMS.
		 */
		boolean accept(final String pValue)
		{
			return name().equalsIgnoreCase(pValue)
			       || value().equalsIgnoreCase(pValue);
		}

		ServerSideEncryption(final String pValue)
		{
			mValue = pValue;
		}

		String value()
		{
			return mValue;
		}

		private final String mValue;
	}

	static final Logger sLog = LoggerFactory.getLogger(S3Options.class);

	static abstract class S3Option extends QueryOption<StorageObject>
	{

	}

	public static class StorageClassOption extends S3Option
	{

		static final String STORAGE_CLASS_PROP = "storage-class";

		protected String getPropName()
		{
			return STORAGE_CLASS_PROP;
		}

		@Override
		protected void configure(final StorageObject pObject, final String pValue) throws InvalidQueryOptions
		{
			// STANDARD leaves the object's storage class unset, letting S3 apply its default.
			if (StorageClass.STANDARD.accept(pValue)) {
				/* default */
			}
			else if (StorageClass.REDUCED_REDUNDANCY.accept(pValue)) {
				// Only the enum name is written, so the alias "INFREQUENT_ACCESS" still stores
				// STANDARD_IA.
				pObject.setStorageClass(StorageClass.REDUCED_REDUNDANCY.name());
			}
			else if (StorageClass.STANDARD_IA.accept(pValue)) {
				pObject.setStorageClass(StorageClass.STANDARD_IA.name());
			}
			else {
				// Unknown or null text is rejected through the inherited throwInvalid.
				throwInvalid(pValue);
			}
		}

		/**
		 * Converts an enum back to its query text; null stays null, and any other type raises
		 * IllegalArgumentException.
		 */
		protected String toQueryValue(final Object pValue)
		{
			if( pValue == null ) {
				return null;
			}
			if (pValue instanceof StorageClass) {
				return ((StorageClass)pValue).name();
			}

			throw new IllegalArgumentException("Expecting a StorageClass object, not: "+pValue);
		}
	}

	public static class ServerSideEncryptionOption extends S3Option
	{
		static final String SERVER_SIDE_ENCRYPTION_PROP = "server-side-encryption";

		protected String getPropName()
		{
			return SERVER_SIDE_ENCRYPTION_PROP;
		}

		@Override
		protected void configure(final StorageObject pObject, final String pValue) throws InvalidQueryOptions
		{
			if (ServerSideEncryption.NONE.accept(pValue)) {
				/* default */
			}
			else if (ServerSideEncryption.AES256.accept(pValue)) {
				// The header value, not the enum name, is what gets stored, e.g. "AES256".
				pObject.setServerSideEncryptionAlgorithm(ServerSideEncryption.AES256.value());
			}
			else if (ServerSideEncryption.AWS_KMS.accept(pValue)) {
				pObject.setServerSideEncryptionAlgorithm(ServerSideEncryption.AWS_KMS.value());
			}
			else {
				throwInvalid(pValue);
			}
		}

		/**
		 * Emits the header value rather than the name, so the result is accepted again by
		 * configure.
		 */
		protected String toQueryValue(final Object pValue)
		{
			if (pValue == null) {
				return null;
			}
			if (pValue instanceof ServerSideEncryption) {
				return ((ServerSideEncryption)pValue).value();
			}

			throw new IllegalArgumentException("Expecting a ServerSideEncryption object, not: " + pValue);
		}
	}

	public static class ServerSideEncryptionKeyId extends S3Option
	{
		static final String SERVER_SIDE_ENCRYPTION_KEY_ID_PROP = "server-side-encryption-aws-kms-key-id";

		protected String getPropName()
		{
			return SERVER_SIDE_ENCRYPTION_KEY_ID_PROP;
		}

		@Override
		protected void configure(final StorageObject pObject, final String pValue) throws InvalidQueryOptions
		{
			// The key id is written as request metadata, and only on S3 objects with a non-empty
			// id; other storage objects, null ids and empty ids are rejected.
			if (pObject instanceof S3Object && pValue != null && pValue.length() > 0) {
				pObject.addMetadata("x-amz-server-side-encryption-aws-kms-key-id",
									pValue);
				return;
			}

			throwInvalid(pValue);
		}
	}

	static final StorageClassOption STORAGE_CLASS_OPTION = new StorageClassOption();
	static final ServerSideEncryptionOption SERVER_SIDE_ENCRYPTION_OPTION = new ServerSideEncryptionOption();
	static final ServerSideEncryptionKeyId SERVER_SIDE_ENCRYPTION_KEY_ID = new ServerSideEncryptionKeyId();
	/**
	 * Built lazily by getAvailableS3Options and shared by all instances.
	 */
	static S3Option[] sAvailableS3Options;

	/**
	 * The class-level lock ensures the array is created once; its order is storage class,
	 * encryption, key id.
	 */
	static synchronized S3Option[] getAvailableS3Options()
	{
		if (sAvailableS3Options == null) {
			sAvailableS3Options = new S3Option[]{
				STORAGE_CLASS_OPTION,
				SERVER_SIDE_ENCRYPTION_OPTION,
				SERVER_SIDE_ENCRYPTION_KEY_ID
			};
		}
		return sAvailableS3Options;
	}

	protected QueryOption<StorageObject>[] getAvailableQueryOptions()
	{
		return getAvailableS3Options();
	}

	/**
	 * Each setting the config leaves null is skipped, and the key id is applied only when the
	 * config reports it valid.
	 */
	public void configureOptions(final StorageServiceConfig pConfig, final StorageObject pObject) throws InvalidQueryOptions
	{
		final Jets3tConfig cfg = pConfig.getJets3tConfig();

		if (cfg.isValidServerSideEncryptionKeyId()) {
			SERVER_SIDE_ENCRYPTION_KEY_ID.configure(pObject, cfg.getServerSideEncryptionKeyId());
		}

		if (cfg.getServerSideEncryption() != null) {
			SERVER_SIDE_ENCRYPTION_OPTION.configure(pObject, cfg.getServerSideEncryption());
		}
		if (cfg.getStorageClass() != null) {
			STORAGE_CLASS_OPTION.configure(pObject, cfg.getStorageClass());
		}
	}
}
