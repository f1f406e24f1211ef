/*
 * Holds one lazily created storage service that loads its configuration and gives each
 * configuration it builds a user agent string. The agent format comes from a system property, with
 * a fixed prefix plus a version placeholder as the fallback, and a blank format turns the agent
 * off. getService creates or returns the shared instance. shutdownService calls shutdown on it but
 * keeps the reference, so a later getService returns the same object.
 */
package solrafen.clouds.ibm.icos;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.storage.StorageService;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.product.ProductInfo;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IBM Cloud Object Storage service interface.
 */
public class IcosService extends StorageService implements AsConstants {
    /**
     * the logger.
     */
    static final Logger sLog = LoggerFactory.getLogger(IcosService.class);
    
	/**
	 * only one instance.
	 */
	private static IcosService sInstance;

	  /**
     * The format used to setup the AWS user agent.
     */
    private final static String AWS_TRACKING_FORMAT;
    private final static String AWS_TRACKING_FORMAT_PROP = "aws.user-agent.format";
    
    public final static String AWS_DEFAULT_TRACKING_FORMAT_PREFIX = "APN/1.0 Solrafen/1.0 EnterpriseServer/";
    
    static {
        String fmt = ConfigProps.getStringProperty(System.getProperties(), AWS_TRACKING_FORMAT_PROP,
        															AWS_DEFAULT_TRACKING_FORMAT_PREFIX + "%s");
        // A format made only of whitespace becomes null, and setUserAgent then leaves the agent
        // unset.
        if (fmt != null && fmt.trim().length() == 0) {
            fmt = null;
        }
        AWS_TRACKING_FORMAT = fmt;
    }

	/**
	 * @return the instance or create it.
	 */
	static synchronized IcosService getService() {
		if (sInstance == null) {
			sInstance = new IcosService();
		}
		return sInstance;
	}
	/**
	 * shutdown the service.
	 */
	static synchronized void shutdownService() {
		if (sInstance != null) {
			sInstance.shutdown();
		}
	}
    
    static IcosServiceConfig setUserAgent(final IcosServiceConfig pConfig) {
    	// An agent already present in the HTTP config is kept as it is.
    	if (!pConfig.getHttpConfig().hasUserAgent() && AWS_TRACKING_FORMAT != null) {
            // Used when there is no product info with a non-empty name, so the default format then
            // gives the prefix followed by x.x.x.
            String version = "x.x.x";
            final ProductInfo mf = ProductInfo.getProductInfo();            
            if (mf != null && mf.getName() != null && mf.getName().length() > 0) {
                version = mf.getShortVersion();
            }
            final String agent = String.format(AWS_TRACKING_FORMAT, version);
            if (sLog.isInfoEnabled()) {
                sLog.info("With user agent [" + agent + "]");
            }
            pConfig.getHttpConfig().setUserAgent(agent);
		}
    	return pConfig;
    }
    
	public static IcosServiceConfig createServiceConfig(Properties pProps) {
		final IcosServiceConfig result = new IcosServiceConfig(pProps);
		return setUserAgent(result);
	}
	

	/**
	 * @return the properties file name.
	 */
	protected String getPropertiesFileName() {
		// The system property icos.properties can override the file name; without it the name is
		// icos.properties.
		return System.getProperty("icos.properties", "icos.properties");
	}
	
	/**
	 * Create the configuration.
	 */
	@Override
	protected IcosServiceConfig createConfig(Properties pProps) {
		return createServiceConfig(pProps);
	}


	protected void doInitializeService() {
	}
	
	@Override
	protected IcosServiceConfig getConfig() {
		return (IcosServiceConfig) super.getConfig();
	}
}
