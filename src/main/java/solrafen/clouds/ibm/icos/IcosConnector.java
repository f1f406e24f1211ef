package solrafen.clouds.ibm.icos;

import solrafen.clouds.aws.s3.S3BrowseSession;
import solrafen.clouds.aws.s3.S3ServiceConfig;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.StorageAccess;
import solrafen.clouds.aws.s3.jets3t.AwsCredentials;
import solrafen.clouds.ibm.icos.IcosStorageAccess.HasClientId;
import solrafen.clouds.ibm.icos.IcosStorageAccess.IbmCloudCredentials;
import solrafen.clouds.ibm.icos.IcosStorageAccess.WithApiKey;
import solrafen.clouds.ibm.icos.IcosStorageAccess.WithToken;
import solrafen.clouds.ibm.icos.jets3t.AsIcosService;
import solrafen.clouds.ibm.icos.oauth.Token;
import solrafen.clouds.ibm.icos.tx.IcosTxLogger;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.transfer.StorageSpec;

import java.net.URI;
import java.util.Map;
import java.util.Properties;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageService;
import org.jets3t.service.model.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector for IBM Cloud Object Storage.
 */
public class IcosConnector extends S3Session {
	/**
	 * the static logger.
	 */
	static final Logger sLog = LoggerFactory.getLogger(IcosConnector.class);

    /**
     * Creates new session with authentication provider. Caller has to set credentials
     * to the provider.
     */
    public IcosConnector(final IcosAuthProvider pAuthProvider) {
		super(pAuthProvider);
	}    

	/**
	 * Creates session with an authentication provider holding no credentials.
	 */
	public IcosConnector() {
		// The provider starts with no credentials, so createStorageService falls back to
		// AwsCredentials with a null id and key.
		this(new IcosAuthProvider());
	}

	/**
	 * @param pCookie the cookie.
	 */
	public IcosConnector(final String pCookie) {
		this();
		// The cookie is wrapped as an IAM token. The configured default client id and secret are
		// attached even when they are empty.
		final WithToken wtok = new WithToken(Token.builder().withIamCookie(pCookie).build());
		wtok.setClientId(getServiceConfig().getIamDefaultClientId());
		wtok.setClientSecret(getServiceConfig().getIamDefaultClientSecret());
		getAuthProvider().setIbmCloudCredentials(wtok);
	}

	/**
	 * @param pAccessKeyId the access key id.
	 * @param pSecretKey the secret access key.
	 */
	public IcosConnector(final String pAccessKeyId, final String pSecretKey) {
		this();
		getAuthProvider().setIbmCloudCredentials(new IcosStorageAccess.AccessKeys(pAccessKeyId, pSecretKey));
	}

	/**
	 * @param pConnector the parent connector.
	 * @param pConfig the clone config.
	 */
	public IcosConnector(final IcosConnector pConnector, S3ServiceConfig pConfig) {
		// cloned version
		super(pConnector, pConfig);
		// Same choice as createStorageService: access keys when there is no token provider,
		// otherwise the token provider. The parent's tx logger is reused.
		if (getAuthProvider().getTokenProvider() == null) {
			mStorageService = new AsIcosService(new AwsCredentials(getAuthProvider()), null, getServiceConfig(), pConnector.mTxLogger);
		} else {
			mStorageService = new AsIcosService(getAuthProvider().getTokenProvider(), null, getServiceConfig(),  pConnector.mTxLogger);
		}
	}

	/**
	 * @return the tx logger.
	 */
	@Override
	protected TxListener createTxListener() {
		return new IcosTxLogger();
	}

    /**
     * @return the auth provider.
     */
    IcosAuthProvider getAuthProvider() {
    	// The cast relies on the session having been built with an IcosAuthProvider, as the
    	// no-argument constructor does.
    	return (IcosAuthProvider) mAuthProvider;
    }
    
    /**
     * Do not check 
     */
    @Override
    protected void checkAuthProvider() {
    	// Nothing here, handled in service.
    }

	/* (non-Javadoc)
	 * @see solrafen.clouds.aws.s3.S3Session#init()
	 */
	@Override
	protected void init() {
		// Nothing here, handled in service.
	}
	/**
	 * @param pValue the value.
	 * @return true if the value is null or empty.
	 */
	private static boolean isEmpty(String pValue) {
		return pValue == null || pValue.isEmpty();
	}

	/**
	 * Applies the default client id and secret to credentials that have none.
	 * @param pAuth the credentials.
	 * @return the credentials, or a configured copy.
	 */
	private IbmCloudCredentials configureServiceClientId(final IbmCloudCredentials pAuth) {
		// Credentials are returned unchanged unless both defaults are configured and the
		// credentials type can hold a client id.
		if (pAuth == null ||
			isEmpty(getServiceConfig().getIamDefaultClientId()) ||
			isEmpty(getServiceConfig().getIamDefaultClientSecret()) ||
			!(pAuth instanceof HasClientId)) {
			return pAuth;
		}
		HasClientId hci = (HasClientId) pAuth;
		// Defaults are applied only when both id and secret are empty; a half-set pair is kept as
		// is. The credentials are cloned so the caller's object is not modified.
		if (isEmpty(hci.getClientId()) && isEmpty(hci.getClientSecret())) {
			final IbmCloudCredentials result = pAuth.clone();
			hci = (HasClientId) result;
			hci.setClientId(getServiceConfig().getIamDefaultClientId());
			hci.setClientSecret(getServiceConfig().getIamDefaultClientSecret());
			return result;
		}
		return pAuth;
	}
	
	/**
	 * Configure credentials from service configuration, if set.
	 */
	private void configureAuthFromConfig() {
        final IcosServiceConfig icfg = getServiceConfig();
        // Skipped when no credential type is configured, or when access keys are already set (only
        // AccessKeys yield a non-empty access id).
        if (icfg.getCredentialType() == null || !isEmpty(getAuthProvider().getAccessId())) {
            return;
        }
        IbmCloudCredentials auth = IcosStorageAccess.authFromConfiguration(icfg);
        if (auth != null) {
        	// The client id must be applied before setIbmCloudCredentials, which builds the token
        	// provider from the credentials.
        	auth = configureServiceClientId(auth);
            getAuthProvider().setIbmCloudCredentials(auth);
            if (auth instanceof WithApiKey) {
            	final WithApiKey wak = (WithApiKey) auth;
            	// A CRN without an instance id leaves the configured instance id unchanged.
            	final String serviceId = IbmCloudUtils.getServiceInstanceId(wak.getApiKey());
            	if (serviceId != null) {
            		getServiceConfig().setIbmServiceInstanceId(serviceId);
            	}
            }
        }
    }

	/**
	 * set the IAM endpoint, if any.
	 */
	private void configureIamEndpoint() {
        // Only a configured endpoint that differs from the default is passed on.
        if (getServiceConfig().getIamEndpoint() != null &&
        	!getServiceConfig().getIamEndpoint().equals(IcosConstants.AS_ICOS_IAM_ENDPOINT_DEF)) {
            getAuthProvider().setIamEndpoint(getServiceConfig().getIamEndpoint());
        }
	}
	
	/* (non-Javadoc)
	 * @see solrafen.clouds.aws.s3.S3Session#configureFrom(java.net.URI, java.util.Properties)
	 */
	@Override
	protected void configureFrom(URI pURI, Properties pProps) {
		if (pURI == null) {
			return;
		}
		// Order matters: the properties may set the credential type read by
		// configureAuthFromConfig, and the IAM endpoint needs the token provider that auth
		// creates.
		getServiceConfig().getJets3tConfig().setS3EndPoint(pURI.getHost());
		addAllProperties(pProps);
		configureAuthFromConfig();
		configureIamEndpoint();
	}

	/* (non-Javadoc)
	 * @see solrafen.clouds.aws.s3.S3Session#configureFromAccess(solrafen.clouds.aws.s3.StorageAccess)
	 */
	@Override
	protected void configureFromAccess(StorageAccess pAccess) {
		// Plain S3 access is rejected; only the IcosStorageAccess overload is accepted.
		throw new IllegalArgumentException("s3 storage access not allowed.");
	}

	/**
	 * @param pEndpoint the endpoint.
	 * @param pProps the properties.
	 */
	@Override
	protected void configureEndpoint(final String pEndpoint, final Properties pProps) {
		if (pEndpoint != null) {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Setting end point from URI [" + pEndpoint + "]");
			}
			getServiceConfig().getJets3tConfig().setS3EndPoint(pEndpoint);
		}
	}
	
	/**
	 * @param pAccess the storage access.
	 */
	protected void configureFromAccess(final IcosStorageAccess pAccess) {
		if (pAccess == null) {
			return;
		}
		configureEndpoint(pAccess.getEndpoint(), null);
		IbmCloudCredentials auth = pAccess.getCredentials();
		// Non-service credentials are used directly. Service credentials only supply the default
		// client id and secret, and the actual credentials then come from the configuration.
		if (!auth.isService()) {
			auth = configureServiceClientId(auth);
			getAuthProvider().setIbmCloudCredentials(auth);
			if (pAccess.getCredentials() instanceof WithApiKey) {
				final WithApiKey wak = ((WithApiKey) pAccess.getCredentials());
				final String serviceId = IbmCloudUtils.getServiceInstanceId(wak.getApiKey());
				if (serviceId != null) {
					getServiceConfig().setIbmServiceInstanceId(serviceId);
				}
			}
		} else {
			// Both the client id and the secret must be non-empty to replace the defaults.
			if (auth instanceof HasClientId && 
				!isEmpty(((HasClientId) auth).getClientId()) && 
				!isEmpty(((HasClientId) auth).getClientSecret()) ) {
				getServiceConfig().setIamDefaultClientId(((HasClientId) auth).getClientId());
				getServiceConfig().setIamDefaultClientSecret(((HasClientId) auth).getClientSecret());
			}
			configureAuthFromConfig();
		}
		// Kept last, because the endpoint applies only once a token provider exists.
		configureIamEndpoint();
	}
	
	/**
	 * @return the service configuration.
	 */
	@Override
	protected IcosServiceConfig loadServiceConfig() {
		// The config comes from the shared singleton service, and initialize is called on every
		// load.
		final IcosService service = IcosService.getService();
        service.initialize();
        return service.getConfig();
    }
	
	/**
	 * @return the service config.
	 */
	@Override
	public IcosServiceConfig getServiceConfig() {
		return (IcosServiceConfig) super.getServiceConfig();
	}

	/**
	 * @return the storage spec.
	 */
	@Override
	public StorageSpec getStorageSpec() {
		return super.getStorageSpec();
	}

	/* (non-Javadoc)
	 * @see solrafen.clouds.aws.s3.S3Session#createStorageService(solrafen.frameworks.remote.IdAndKeyAuthProvider)
	 */
	@Override
    protected StorageService createStorageService(final IdAndKeyAuthProvider pAuthProvider) {
		final IcosAuthProvider iap = (IcosAuthProvider) pAuthProvider;
		if (iap.getTokenProvider() == null) {
			if (sLog.isTraceEnabled()) {
				sLog.trace("creating storage service with AK [" + iap.getAccessId() + "] ");
			}
			return new AsIcosService(new AwsCredentials(iap), null, getServiceConfig(), mTxLogger);
		}
		if (sLog.isTraceEnabled()) {
			sLog.trace("creating storage service with token provider..");
		}
		return new AsIcosService(iap.getTokenProvider(), null, getServiceConfig(), mTxLogger);
    }
	

	/**
	 * @return the IBM browse session (custom services config).
	 */
	@Override
	public synchronized S3BrowseSession createBrowseSession() {
		getOrCreateBrowseExecutor();
		return new IcosBrowseSession(this);
	}

	/**
	 * Creates the upload object without ACL.
	 */
	@Override
	protected S3Object createUploadObject(String pBucket, String pKey, Map<String, ?> pMetadata, Acl pAcl) throws ServiceException {
		final S3Object result = super.createUploadObject(pBucket, pKey, pMetadata, pAcl);
		// The ACL is cleared on the object and in its x-amz-acl header, so uploads send no ACL
		// whatever pAcl says.
		result.setAcl(null);
		result.removeMetadata("x-amz-acl");
		return result;
	}

	/* (non-Javadoc)
	 * @see solrafen.clouds.aws.s3.S3Session#httpRequestFinished(java.lang.Long)
	 */
	@Override
	protected void httpRequestFinished(Long pSize) {
		// Nothing to report when there is no service or it has been shut down.
		if (mStorageService == null || mStorageService.isShutdown()) {
			return;
		}
		((AsIcosService) mStorageService).transferFinished(pSize);
	}
}
