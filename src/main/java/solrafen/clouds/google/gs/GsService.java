/*
 * Holds one lazily created GS service that builds a GsServiceConfig from a properties file and
 * stamps an HTTP user-agent on it. The file name comes from the "gs.properties" system property,
 * defaulting to "gs.properties". The agent format and type also come from system properties, read
 * once at class load, so they are shared by every config. getService and shutdownService are
 * synchronized on the class, and shutdown clears the instance so the next getService builds a
 * fresh one.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.storage.StorageService;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.product.ProductInfo;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class builds the service configuration from the Properties file. The HTTP user-agent
 * tracking information is read from the system properties, so it is
 * independent of tenant or user-id.
 */
public class GsService extends StorageService implements AsConstants {
	static final Logger sLog = LoggerFactory.getLogger(GsService.class);

	private static GsService sInstance;

	static synchronized GsService getService() {
		if (sInstance == null) {
			sInstance = new GsService();
		}
		return sInstance;
	}

	static synchronized void shutdownService() {
		if (sInstance != null) {
			sInstance.shutdown();
		}
	}

	private static final String GCS_TRACKING_TYPE = ConfigProps.getStringProperty(
		System.getProperties(), "gs.user-agent.type",
		"Production");

	private static final String GCS_TRACKING_FORMAT;
	private static final String GCS_TRACKING_FORMAT_PROP = "gs.user-agent.format";
	private static final String GCS_TRACKING_TYPE_PROP = "gs.user-agent.type";
	static {
		// A blank format becomes null, which turns off user-agent stamping in setUserAgent.
		String fmt = ConfigProps.getStringProperty(System.getProperties(), "gs.user-agent.format", "EnterpriseServer/%s (GPN:ExampleVendor;%s)");
		if (fmt != null && fmt.trim().length() == 0) {
			fmt = null;
		}
		GCS_TRACKING_FORMAT = fmt;
	}

	/**
	 * Leaves an agent already in the config untouched. The version is "x.x.x" unless product info
	 * has a non-empty name. With format "App/%s (%s)", version "5.2" and type "Production", the
	 * agent is "App/5.2 (Production)".
	 */
	static GsServiceConfig setUserAgent(GsServiceConfig pConfig) {
		// Set user agent, uses the product version
		if (!pConfig.getHttpConfig().hasUserAgent()) {
			if (GCS_TRACKING_FORMAT != null) {
				String version = "x.x.x";
				ProductInfo mf = ProductInfo.getProductInfo();
				if (mf != null && mf.getName() != null && mf.getName().length() > 0) {
					version = mf.getShortVersion();
				}
				String agent = String.format(GCS_TRACKING_FORMAT, version, GCS_TRACKING_TYPE);
				if (sLog.isInfoEnabled()) {
					sLog.info("With user agent [" + agent + "]");
				}
				pConfig.getHttpConfig().setUserAgent(agent);
			}
		}
		return pConfig;
	}

	private GsService() {
	}

	protected String getPropertiesFileName() {
		return System.getProperty("gs.properties", "gs.properties");
	}

	@Override
	protected GsServiceConfig createConfig(Properties pProps) {
		GsServiceConfig result = new GsServiceConfig(pProps);
		return setUserAgent(result);
	}

	protected void doInitializeService() {
		//There are no specific gs-service initializations today
	}

	@Override
	protected GsServiceConfig getConfig() {
		return (GsServiceConfig) super.getConfig();
	}

	@Override
	public void shutdown() {
		sInstance = null;
	}
}
