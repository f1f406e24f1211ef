package solrafen.clouds.ali.oss;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.clouds.storage.StorageService;

import java.util.Properties;

/**
 * Base Oss storage service.
 */
public class OssService extends StorageService implements AsConstants {
   private static OssService sInstance;

   /**
    * Lazily created and shared by all callers; synchronized so only one instance is ever created.
    */
   static synchronized OssService getService() {
      if (sInstance == null) {
         sInstance = new OssService();
      }
      return sInstance;
   }

   /**
    * Shut down the service and release all resources. To be used when the
    * real Oss Service is no longer needed.
    */
   static synchronized void shutdownService() {
      // The instance stays referenced, so a later getService returns this same, already shut-down
      // object.
      if (sInstance != null) {
         sInstance.shutdown();
      }
   }

   protected String getPropertiesFileName() {
      // The system property oss.properties can name another file; its default is the same name.
      return System.getProperty("oss.properties", "oss.properties");
   }

   @Override
   protected S3ServiceConfig createConfig(final Properties pProps) {
      return new S3ServiceConfig(pProps);
   }

   @Override
   protected S3ServiceConfig getConfig() {
      return (S3ServiceConfig) super.getConfig();
   }

   protected void doInitializeService() {
   }
}
