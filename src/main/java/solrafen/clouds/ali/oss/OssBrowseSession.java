package solrafen.clouds.ali.oss;

import solrafen.clouds.aws.s3.S3BrowseSession;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.clouds.aws.s3.S3Session;

import org.jets3t.service.ServiceException;

/**
 * Implements a session which allows browsing cloud storage configured using
 * Jets3t-compatible configuration.
 */
public class OssBrowseSession extends S3BrowseSession {
   /**
    * only constructor.
    * 
    * @param pConnector Connector.
    */
   public OssBrowseSession(final OssConnector pConnector) {
      super(pConnector);
   }

   @Override
   protected S3Session createExecutingSession() throws ServiceException {
      // Clone so the zero socket timeout applies only to this executing session and never to the
      // parent connector's shared configuration.
      final S3ServiceConfig cfg = getSession().getServiceConfig().clone();
      cfg.getHttpConfig().setSocketTimeoutMs(0);

      return new OssConnector((OssConnector) getSession(), cfg);
   }
}
