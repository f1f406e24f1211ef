/*
 * Adapts the generic S3 session to OSS: it reports one fixed set of storage limits, loads its
 * configuration from the process-wide OssService, and always talks through an AsOssService client.
 * A URI passed to configureFrom supplies only the endpoint host, and its properties are merged in.
 * The copy constructor replaces the storage service that the super constructor built, so that the
 * browse session's cloned configuration takes effect. Upload objects lose the x-amz-acl metadata,
 * and finished HTTP transfers report their sizes back to the AsOssService.
 */
package solrafen.clouds.ali.oss;

import solrafen.clouds.ali.oss.jets3t.AsOssService;
import solrafen.clouds.aws.s3.S3BrowseSession;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.jets3t.AwsCredentials;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.transfer.StorageSpec;

import java.net.URI;
import java.util.Map;
import java.util.Properties;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageService;
import org.jets3t.service.model.S3Object;

/**
 * Connector.
 *
 */
public class OssConnector extends S3Session {
   /**
    * Returned as-is by getMaximumFileSize; it is the largest object the storage spec admits.
    */
   private static final long OSS_MAXIMUM_FILE_SIZE = 52398601011200L;

   /**
    * 100 * 1024 = 102400 bytes, the smallest part the spec allows when an upload is split.
    */
   private static final long OSS_MINIMUM_PART_SIZE = 100 * 1024; // 100KiB

   /**
    * One spec instance is shared by every connector through getStorageSpec; multipart uploads with
    * dynamically sized parts are enabled.
    */
   private static StorageSpec OSS_STORAGE_SPEC = new StorageSpec() {
      @Override
      public boolean hasMultipartSupport() {
         return true;
      }

      @Override
      public boolean isDynamicPartAllowed() {
         return true;
      }

      @Override
      public long getMinimumPartSize() {
         return OSS_MINIMUM_PART_SIZE;
      }

      @Override
      public long getMaximumPutSize() {
         // The trailing L makes the last multiplication long: 5 * 1024 * 1024 = 5242880 as int,
         // times 1024L gives 5368709120 without int overflow.
         return 5 * 1024 * 1024 * 1024L; // 5GB
      }

      @Override
      public long getMaximumPartSize() {
         return 5 * 1024 * 1024 * 1024L; // 5GB
      }

      @Override
      public int getMaximumPartCount() {
         // At most 10000 parts per multipart upload.
         return 10 * 1000; // 10K
      }

      @Override
      public long getMaximumFileSize() {
         return OSS_MAXIMUM_FILE_SIZE;
      }
   };

   /**
    * Constructor.
    * 
    * @param pAccessId AccessId Accesss id.
    * @param pSecretKey SecretKey Secret key.
    */
   public OssConnector(final String pAccessId, final String pSecretKey) {
      super(pAccessId, pSecretKey);
   }

   /**
    * Constructor.
    * 
    * @param pAccessId AccessId Accesss id.
    * @param pSecretKey SecretKey Secret key.
    * @param pDisplayName Name of connection
    */
   public OssConnector(final String pAccessId, final String pSecretKey,
         final String pDisplayName) {
      super(pAccessId, pSecretKey, pDisplayName);
   }

   /**
    * Constructor.
    * <p>
    * Note: See super constructor.
    * 
    * @param pAuthProvider authentication provider
    */
   public OssConnector(final IdAndKeyAuthProvider pAuthProvider) {
      super(pAuthProvider);
   }

   /**
    * Constructor.
    * <p>
    * Note: See super constructor comments.
    * 
    * @param pConnector connector
    * @param pConfig configuration properties
    */
   public OssConnector(final OssConnector pConnector,
         final S3ServiceConfig pConfig) {
      super(pConnector, pConfig);

      // Built from the configuration given to super, for example the clone with a zero socket
      // timeout made by OssBrowseSession, while sharing the source connector's transaction logger.
      mStorageService = new AsOssService(new AwsCredentials(mAuthProvider),
            null, getServiceConfig(), pConnector.mTxLogger);
   }

   @Override
   protected void init() {
   }

   @Override
   protected void configureFrom(final URI pURI, final Properties pProps) {
      // With a null URI nothing is applied, and that includes pProps.
      if (pURI == null) {
         return;
      }

      // Only the host is used as the endpoint; scheme, port and path of the URI are dropped.
      getServiceConfig().getJets3tConfig().setS3EndPoint(pURI.getHost());

      addAllProperties(pProps);
   }

   @Override
   protected S3ServiceConfig loadServiceConfig() {
      // initialize is invoked on every load; the properties file comes from the oss.properties
      // system property, which defaults to "oss.properties".
      final OssService service = OssService.getService();
      service.initialize();
      return service.getConfig();
   }

   @Override
   public StorageSpec getStorageSpec() {
      return OSS_STORAGE_SPEC;
   }

   @Override
   protected StorageService createStorageService(
         final IdAndKeyAuthProvider pAuthProvider) {
      return new AsOssService(new AwsCredentials(pAuthProvider), null,
            getServiceConfig(), mTxLogger);
   }

   @Override
   public synchronized S3BrowseSession createBrowseSession() {
      // The browse executor must exist before the session is created; synchronized so concurrent
      // callers share it.
      getOrCreateBrowseExecutor();
      return new OssBrowseSession(this);
   }

   @Override
   protected S3Object createUploadObject(final String pBucket,
         final String pKey, final Map<String, ?> pMetadata, final Acl pAcl)
               throws ServiceException {
      final S3Object result = super.createUploadObject(pBucket, pKey, pMetadata,
            pAcl);
      // Drops the ACL header that the S3 superclass may have set, so it is not sent to OSS.
      result.removeMetadata("x-amz-acl");
      return result;
   }

   @Override
   protected void httpRequestFinished(final Long pSize) {
      // Ignored once the service is gone or shut down; the cast holds because both creation paths
      // here install an AsOssService.
      if (mStorageService == null || mStorageService.isShutdown()) {
         return;
      }
      ((AsOssService) mStorageService).transferFinished(pSize);

   }
}
