/*
 * Builds a connector from a URI. The URI is parsed into storage access settings, then a new
 * connector takes its endpoint from the URI host before those parsed settings are applied.
 */
package solrafen.clouds.ibm.icos;

import solrafen.frameworks.remote.CloudStorageAccessParser;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IBM Cloud Object Storage connector factory.
 */
public class IcosConnectorFactory {
	/**
	 * the static log.
	 */
	static final Logger sLog = LoggerFactory.getLogger(IcosConnectorFactory.class);
	
	/**
	 * @param pUri the URI.
	 * @return the connector.
	 * @throws Exception
	 */
	public static IcosConnector createIcosConnector(URI pUri) throws Exception {
		final CloudStorageAccessParser<IcosStorageAccess> parser = new CloudStorageAccessParser<IcosStorageAccess>(
																			IcosStorageAccess.class);
		final IcosStorageAccess spec = parser.parse(pUri);
		if (sLog.isDebugEnabled()) {
			sLog.debug("Parsed storage access [" + spec + "]");
		}
		final IcosConnector result = new IcosConnector();
		result.configureEndpoint(pUri.getHost(), null);
		// Runs after the host endpoint is set, so a non-null endpoint in the parsed access
		// replaces the host, while a null one leaves it in place.
		result.configureFromAccess(spec);
		return result;
	}

}
