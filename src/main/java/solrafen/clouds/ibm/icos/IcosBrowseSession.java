/*
 * Browse session for the IBM storage connector. Its executing sessions are new connectors built
 * from the parent session and a clone of its service configuration, with the socket timeout set to
 * zero.
 */
package solrafen.clouds.ibm.icos;

import solrafen.clouds.aws.s3.S3BrowseSession;
import solrafen.clouds.aws.s3.S3ServiceConfig;

import org.jets3t.service.ServiceException;

public class IcosBrowseSession extends S3BrowseSession {

	/**
	 * @param pConnector the parent connector.
	 */
	public IcosBrowseSession(IcosConnector pConnector) {
		super(pConnector);
	}

	/* (non-Javadoc)
	 * @see solrafen.clouds.aws.s3.S3BrowseSession#createExecutingSession()
	 */
	@Override
	protected IcosConnector createExecutingSession() throws ServiceException {
		S3ServiceConfig cfg = getSession().getServiceConfig().clone();
		cfg.getHttpConfig().setSocketTimeoutMs(0);
		// The cast holds because the constructor only accepts an IcosConnector as the parent
		// session.
		return new IcosConnector((IcosConnector) getSession(), cfg);
	}

}
