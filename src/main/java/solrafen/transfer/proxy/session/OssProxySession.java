/*
 * Serves the "oss" session type on top of the S3 proxy session. It builds an OssConnector from the
 * key's credentials whatever the URI scheme, and uploads use the inherited S3 strategy.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.ali.oss.OssConnector;
import solrafen.clouds.storage.Connector;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;

public class OssProxySession extends S3ProxySession {
	
	private static final String SESSION_NAME = "oss";
 
	public OssProxySession(TrapServices pTrapServices,SessionKey pKey, SessionConfig pCfg,String pProps) throws InvalidRequestException{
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
		UserNfo usrnfo = new UserNfo(pKey, false);
		// Example: id "a" with secret "" throws INVALID_LOGIN_PASSWORD, while an empty id with an
		// empty secret passes on to the connector.
		if ((usrnfo.getAccessId().length() > 0) && (usrnfo.getSecretKey().length() == 0))
			throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD, "Invalid login/password (empty password)");
		
		try {
			OssConnector result = new OssConnector(usrnfo.getAccessId(), usrnfo.getSecretKey());
			result.configureFromUri(pKey.getURI());
			return result;
		} catch(Exception ex){
			 throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, ex.getMessage(), ex);
		}
	}
	
	@Override
	protected OssConnector getRemoteSession(){
		return (OssConnector)super.getRemoteSession();
	}

}
