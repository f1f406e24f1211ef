package solrafen.clouds.aws.s3;

import solrafen.frameworks.httpclient.HttpClientConstants;

import org.jets3t.service.Constants;

/** AS specific constants */
public interface AsConstants extends HttpClientConstants {
  /** AWS access properties filename */
  public static final String AWS_ACCESS_PROPERTIES = "as_aws.properties";
  /** Property to control AWS classpath authentication scheme */
  public static final String AWS_ACCESS_CLASSPATH_AUTH_ENABLED =
    "aws.access.classpath.enabled";
  /**
   * Key holding the AWS access ID, used together with the secret key below.
   */
  public static final String AWS_ACCESS_ID_PROP = "aws.accessId";
  /**
   * Key holding the AWS secret key. It pairs with the access ID key above.
   */
  public static final String AWS_SECRET_KEY_PROP = "aws.secretKey";

  /** JetS3t properties filename */
  public static final String JETS3T_PROPERTIES_FILENAME = Constants.JETS3T_PROPERTIES_FILENAME;
  
  /**
   * File names for per-service properties, kept beside the JetS3t properties file.
   */
  public static final String S3_PROPERTIES_FILENAME = "s3.properties";
  public static final String OSS_PROPERTIES_FILENAME = "oss.properties";
  public static final String ICOS_PROPERTIES_FILENAME = "icos.properties";

  /** Property to control whether bucket is probed with a transfer */
  public static final String AS_CHECK_BUCKET_TRANSFER_PROP = "solrafen.session.check-bucket.transfer";
  /**
   * On by default: the bucket is probed with a transfer unless this is set to false.
   */
  public static final boolean AS_CHECK_BUCKET_TRANSFER_DEF = true;

  /** Property to control bucket probing frequency */
  public static final String AS_CHECK_BUCKET_FREQUENCY_PROP = "solrafen.session.check-bucket.frequency";
  /**
   * The value is in milliseconds: 900000 / 60000 = 15 minutes between bucket probes.
   */
  public static final long AS_CHECK_BUCKET_FREQUENCY_DEF = 900000L /* 15m */;

  /** Property to control whether bucket versioning is retrieved */
  public static final String AS_CHECK_BUCKET_VERSIONING_PROP = "solrafen.session.retrieve-bucket-versioning";
  /**
   * Off by default, so bucket versioning is not retrieved unless enabled.
   */
  public static final boolean AS_CHECK_BUCKET_VERSIONING_DEF = false;

  /** Property to control whether bucket versioning is assumed for all buckets */
  public static final String AS_BUCKET_VERSIONING_ASSUMED_PROP = "solrafen.session.assumed-bucket-versioning";
  /**
   * Off by default, so versioning is only assumed for every bucket when set to true.
   */
  public static final boolean AS_BUCKET_VERSIONING_ASSUMED_DEF = false;

  /** Property to control S3 end point */
  public static final String S3SERVICE_END_POINT_PROP = "s3service.s3-endpoint";
  /** Default for S3 end point */
  public static final String S3_DEFAULT_HOSTNAME = Constants.S3_DEFAULT_HOSTNAME;

  /** Property to force the use of the S3 endpoint extracted from the URI passed in */
  /** command line */
  public static final String S3SERVICE_END_POINT_FORCE_FROM_URI_PROP =
      "s3service.s3-endpoint.force-from-uri";
  /**
   * Off by default: the configured endpoint is used rather than the one taken from the URI.
   */
  public static final boolean S3SERVICE_END_POINT_FORCE_FROM_URI_DEF = false;

  /** Property to set EC2 location detection to allow EC2 machine to automatically use */
  /** proper S3 endpoint based on their region */
  public static final String AS_S3SERVICE_EC2_LOCATION_DETECTION_ENABLED_PROP =
      "solrafen.s3service.ec2-location-detection.enabled";
  /**
   * On by default, so EC2 hosts pick the S3 endpoint for their own region unless this is disabled.
   */
  public static final boolean AS_S3SERVICE_EC2_LOCATION_DETECTION_ENABLED_DEF = true;

  /** Property to pass S3 bucket location */
  public static final String AS_S3SERVICE_S3_BUCKET_LOCATION_PROP = "solrafen.s3session.s3-bucket-location";

  /** Property to allow using DNS bucket URIs for input scheme */
  public static final String AS_INPUT_URI_USE_DNS_BUCKET_PROP = "solrafen.session.input-uri.use-dns-bucket";
  /**
   * Off by default: DNS bucket URIs are not used for input unless this is enabled.
   */
  public static final boolean AS_INPUT_URI_USE_DNS_BUCKET_DEF = false;

  /** Property to control whether the physical status of bucket checked */
  public static final String AS_CHECK_BUCKET_STATUS_PROP = "solrafen.session.check-bucket-status";
  /** Default value */
  public static final String AS_CHECK_BUCKET_STATUS_DEF = "NONE";

  /** Property to control issued listing chunk size */
  public static final String AS_LIST_CHUNK_SIZE_PROP = "solrafen.session.list.chunk-size";
  /**
   * 1000 keys per listing request, which is the most S3 returns in one list call.
   */
  public static final int AS_LIST_CHUNK_SIZE_DEF = 1000;

  /** Property to control hierarchical related items handling */
  public static final String AS_HIERARCHICAL_MODE_PROP =
    "solrafen.s3session.hierarchical-mode";
  /** Default value */
  public static final boolean AS_HIERARCHICAL_MODE_DEF = true;

  /** Property to control x-amz-acl uses */
  public static final String AS_AWS_ACL_ENABLED_PROP =
    "solrafen.s3session.x-amz-acl.enabled";
  /** Default value */
  public static final boolean AS_AWS_ACL_ENABLED_DEF = true;

  /** Property to control cache-control uses */
  public static final String AS_CACHE_CONTROL_PROP =
    "solrafen.s3session.cache-control-map";

  /** Property to prevent using multipart upload */
  public static final String AS_MULTIPART_UPLOAD_SUPPORT_PROP =
    "solrafen.session.support.multipart-upload";
  /**
   * On by default. Set it to false to keep uploads out of multipart.
   */
  public static final boolean AS_MULTIPART_UPLOAD_SUPPORT_DEF = true;

  /** Property to add/deal with S3Fox like folders */
  public static final String AS_S3FOX_FOLDER_SUPPORT_PROP =
    "solrafen.session.support.s3fox-folder";
  /**
   * Off by default. When on, BulkDeletePartitions also deletes the matching "_$folder$" marker for
   * each directory key.
   */
  public static final boolean AS_S3FOX_FOLDER_SUPPORT_DEF = false;

  /** Property to control IO monitor auto mode */
  public static final String AS_IO_MONITOR_EC2_AUTO_ENABLED_PROP =
    "solrafen.io-monitor.auto-enabled";
  public static final boolean AS_IO_MONITOR_EC2_AUTO_ENABLED_DEF = true;

  /** Property to control TX recording */
  public static final String AS_TX_RECORDER_ENABLED_PROP =
    "solrafen.session.txrecorder.enabled";
  public static final boolean AS_TX_RECORDER_ENABLED_DEF = true;

  /** Property to control the maximum number of retry for a job */
  public static final String AS_JOB_MAX_RETRY_COUNT_PROP =
    "solrafen.session.job.max-retry-count";
  /**
   * Each job is retried at most 15 times unless this is overridden.
   */
  public static final int AS_JOB_MAX_RETRY_COUNT_DEF = 15;

  /** Property to control the maximum number of threads for browsing */
  public static final String AS_BROWSE_MAX_THREAD_COUNT_PROP =
    "solrafen.session.browse.max-thread";
  /**
   * Browsing uses at most 15 threads unless this is overridden.
   */
  public static final int AS_BROWSE_MAX_THREAD_COUNT_DEF = 15;

  /** Property to control partial listing */
  public static final String AS_BROWSE_PARTIAL_INCLUDE_PROP =
    "solrafen.session.browse.partial.include";
  public static final boolean AS_BROWSE_PARTIAL_INCLUDE_DEF = true;
  /** Property to control partial file extension */
  public static final String AS_BROWSE_PARTIAL_EXT_PROP =
    "solrafen.session.browse.partial.ext";
  /**
   * The extension includes its leading dot, so a partial file looks like "name.partial".
   */
  public static final String AS_BROWSE_PARTIAL_EXT_DEF =
    ".partial";
  /** Property to control details for partial file */
  public static final String AS_BROWSE_PARTIAL_INCLUDE_DETAILS_PROP =
    "solrafen.session.browse.partial.include-details";
  public static final boolean AS_BROWSE_PARTIAL_INCLUDE_DETAILS_DEF = false;

  /** Property to control mkdir */
  public static final String AS_BROWSE_MKDIR_ALLOWED_PROP =
    "solrafen.session.browse.mkdir.allowed";
  public static final boolean AS_BROWSE_MKDIR_ALLOWED_DEF = true;

  /** Property to control symlink support */
  public static final String AS_SYMLINK_SUPPORT_PROP =
    "solrafen.session.support.symlink";
  public static final boolean AS_SYMLINK_SUPPORT_DEF = false;

  /** Properties for the metadata tagging of AS PUTs */
  public static final String SOLRAFEN_TRANSFER_META_KEY_PROP = "solrafen.session.solrafen-transfer-meta.key";
  /**
   * Together with the value below, the default tag is the metadata pair solrafen.transfer=true.
   */
  public static final String SOLRAFEN_TRANSFER_META_KEY_DEF = "solrafen.transfer";
  public static final String SOLRAFEN_TRANSFER_META_VALUE_PROP = "solrafen.session.solrafen-transfer-meta.value";
  public static final String SOLRAFEN_TRANSFER_META_VALUE_DEF = "true";

  /** property to disable live md5 check */
  public static final String STORAGE_SERVICE_DISABLE_LIVE_MD5_PROP
    = "storage-service.disable-live-md5";
  /**
   * This is a negated flag: the default true means live MD5 checking is off unless it is set to
   * false.
   */
  public static final boolean STORAGE_SERVICE_DISABLE_LIVE_MD5_DEF = true;

  /** JetS3t specific properties that are used */
  public static final String S3SERVICE_HTTPS_ONLY_PROP = "s3service.https-only";
  /** Default value for HTTPS only flag */
  public static final boolean S3SERVICE_HTTPS_ONLY_DEF = false;

  /**
   * Key for the plain HTTP port; the default is the standard port 80.
   */
  public static final String S3SERVICE_S3_ENDPOINT_HTTP_PORT_PROP = "s3service.s3-endpoint-http-port";
  /** Default value for HTTP port on S3 endpoint */
  public static final int S3SERVICE_S3_ENDPOINT_HTTP_PORT_DEF = 80;
  
  /**
   * Key for the HTTPS port; the default is the standard port 443.
   */
  public static final String S3SERVICE_S3_ENDPOINT_HTTPS_PORT_PROP = "s3service.s3-endpoint-https-port";
  /** Default value for HTTPS port on S3 endpoint */
  public static final int S3SERVICE_S3_ENDPOINT_HTTPS_PORT_DEF = 443;
  
  /**
   * Negated flag: the default false keeps DNS-style bucket addressing enabled.
   */
  public static final String S3SERVICE_DISABLE_DNS_BUCKETS_PROP = "s3service.disable-dns-buckets";
  public static final boolean S3SERVICE_DISABLE_DNS_BUCKETS_DEF = false;
  
  /**
   * No default is defined here for the virtual path.
   */
  public static final String S3SERVICE_ENDPOINT_VIRTUAL_PATH_PROP = "s3service.s3-endpoint-virtual-path";

  /**
   * On by default, so storage classes can be used unless this is disabled.
   */
  public static final String S3SERVICE_STORAGE_CLASSES_ENABLED_PROP = "s3service.enable-storage-classes";
  public static final boolean S3SERVICE_STORAGE_CLASSES_ENABLED_DEF = true;

  /**
   * No default is defined here; the signature version is only set when this property is present.
   */
  public static final String S3SERVICE_REQUEST_SIGNATURE_VERSION_PROP = "storage-service.request-signature-version";
  
  /** Server side encryption properties */
  public static final String S3_SERVER_SIDE_ENCRYPTION_PROP = "server-side-encryption";
  /** helper to specify key ID */
  public static final String S3_SERVER_SIDE_ENCRYPTION_KEY_ID_PROP = "server-side-encryption-aws-kms-key-id";
  
  /**
   * Key for the storage class; INFREQUENT_ACCESS below is one special value for it.
   */
  public static final String S3_STORAGE_CLASS_PROP = "storage-class";

  /** Special storage class for S3 */
  public static final String INFREQUENT_ACCESS = "INFREQUENT_ACCESS";
  
  /** JetS3t properties file and properties for Google storage */
  public static final String GS_PROPERTIES_FILENAME = "gs.properties";
  /**
   * Google Storage counterparts of the S3 endpoint keys above, with the same defaults.
   */
  public static final String GSSERVICE_END_POINT_PROP = "gsservice.gs-endpoint";
  public static final String GS_DEFAULT_HOSTNAME = Constants.GS_DEFAULT_HOSTNAME;
  public static final String GSSERVICE_END_POINT_FORCE_FROM_URI_PROP =
      "gsservice.gs-endpoint.force-from-uri";
  public static final boolean GSSERVICE_END_POINT_FORCE_FROM_URI_DEF = false;

  /**
   * Google Storage counterparts of the S3 HTTPS and port keys above, with the same defaults.
   */
  public static final String GSSERVICE_HTTPS_ONLY_PROP = "gsservice.https-only";
  /** Default value for HTTPS only flag */
  public static final boolean GSSERVICE_HTTPS_ONLY_DEF = false;
  
  public static final String GSSERVICE_GS_ENDPOINT_HTTP_PORT_PROP = "gsservice.gs-endpoint-http-port";
  /** Default value for HTTP port on GS endpoint */
  public static final int GSSERVICE_GS_ENDPOINT_HTTP_PORT_DEF = 80;
  
  public static final String GSSERVICE_GS_ENDPOINT_HTTPS_PORT_PROP = "gsservice.gs-endpoint-https-port";
  /** Default value for HTTPS port on GS endpoint */
  public static final int GSSERVICE_GS_ENDPOINT_HTTPS_PORT_DEF = 443;
  
  /** PK12 file location and properties */
  public static final String AS_GSSESSION_PK12 = "solrafen.gssession.pk12";
  /**
   * Keys for Google Storage session credentials and OAuth2 settings.
   */
  public static final String AS_GSSESSION_SERVICEID = "solrafen.gssession.serviceId";
  public static final String AS_GSSESSION_PROJECTID = "solrafen.gssession.projectId";
  public static final String AS_GSSESSION_PACKED_OAUTH2 = "solrafen.gssession.packedOAuth2";
  public static final String AS_GSSESSION_OAUTH2_SCOPES = "solrafen.gssession.oauth2.scopes";

  /** Property to configure as root path for segment uploads */
  public static final String AS_MULTIPART_UPLOAD_SEGMENT_DIR_PROP =
      "solrafen.gssession.multipart-upload.segment-dir";
  /** Default root path for multipart upload segment position */
  public static final String AS_MULTIPART_UPLOAD_SEGMENT_DIR_DEF = ".solrafen-segments";
  /**
   * Key for the mid-level segment directory name, which defaults to "compose".
   */
  public static final String AS_MULTIPART_UPLOAD_SEGMENT_DIR_COMPOSE_PROP =
      "solrafen.gssession.multipart-upload.segment-dir.compose";
  /** Default mid-level path for multipart upload segment position */
  public static final String AS_MULTIPART_UPLOAD_SEGMENT_DIR_COMPOSE_DEF = "compose";
  
  /** Property to configure the maximum number of segments to compose together */
  public static final String AS_MULTIPART_MAX_UPLOAD_SEGMENTS_PER_COMPOSE_PROP =
      "solrafen.gssession.multipart-upload.max-segments-per-compose";
  /** Default maximum number of segments per compose */
  public static final int AS_MULTIPART_MAX_UPLOAD_SEGMENTS_PER_COMPOSE_DEF = 1024;
  
  /** Content type */
  public static final String CONTENT_TYPE_HEADER = "Content-Type";
  
  /** Meta data to keep the lowest contiguous byte of a multipart upload */
  public static final String AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY =
      "Solrafen.gssession.multipart-Lcb";
  /** Meta data to get the multipart upload ID from an object partially uploaded */
  public static final String AS_META_GS_MULTIPART_UPLOAD_ID_KEY =
      "Solrafen.gssession.multipart-Id";
  /** Meta data to get the multipart upload segment directory from an object partially uploaded */
  public static final String AS_META_GS_SEGMENT_DIRECTORY_KEY =
      "Solrafen.gssession.segments-Dir";
  
  /** Error code detected when multiple delete */
  public static final String MULTIPLE_DELETE_ERROR_CODE_ACCESS_DENIED = "AccessDenied";
}
