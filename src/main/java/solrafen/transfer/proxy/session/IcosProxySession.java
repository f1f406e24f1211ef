/*
 * Serves the "icos" session type on top of the S3 proxy session, reusing its upload strategy and
 * error translation and changing only how the connector is built. Because getRemoteSession narrows
 * the S3Session return type, IcosConnector must be a subtype of S3Session.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.ibm.icos.IcosConnector;
import solrafen.clouds.ibm.icos.IcosConnectorFactory;
import solrafen.clouds.storage.Connector;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.util.Set;
import java.util.TreeSet;

public class IcosProxySession extends S3ProxySession {
	
	private static final String SESSION_NAME = "icos";
 
	public static Set<String> getAcceptedAliases(){
		TreeSet<String> result = new TreeSet<String>();
		result.add("ibm-icos");
		return result;
	}
	
	public IcosProxySession(TrapServices pTrapServices,SessionKey pKey, SessionConfig pCfg,String pProps) throws InvalidRequestException{
		super(pTrapServices,pKey,pCfg,pProps);
	}
	
	
	
	@Override
	protected String getSessionName(){
		return SESSION_NAME;
	}

	protected SessionConfig adaptSessionConfig(SessionConfig pConfig){
		return pConfig;
	}
	
	@Override
	protected Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException{
		// Example: access id "iam_cookie" with secret "k" gives new IcosConnector("k"), while id
		// "a" with secret "k" uses the two-argument constructor.
		if ("icos".equals(pKey.getURI().getScheme())){
			UserNfo usrnfo = new UserNfo(pKey, true);
			// Without a real access id the secret is used alone (IAM based login)
			 IcosConnector result = usrnfo.getAccessId().isEmpty() || "iam_cookie".equals(usrnfo.getAccessId()) ?
			 new IcosConnector(usrnfo.getSecretKey()) :
			 new IcosConnector(usrnfo.getAccessId(), usrnfo.getSecretKey());
			result.configureFromUri(pKey.getURI());
			return result;
		} else {
			try {
				// Other schemes go to IcosConnectorFactory, and any failure there becomes
				// SESSION_INIT_FAILURE.
				return IcosConnectorFactory.createIcosConnector(pKey.getURI());
			} catch(Exception ex){
				 throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, ex.getMessage(), ex);
			}
		}
	}
	
	@Override
	protected IcosConnector getRemoteSession(){
		return (IcosConnector)super.getRemoteSession();
	}

}
