/*
 * Wraps one store's connector for the life of a proxy session. The constructor asks the subclass
 * for the connector and connects it at once, so createRemoteSession runs during super
 * construction, before any subclass field is set. Each upload gets a fresh strategy from the
 * subclass, runs on the source file, and has its failure passed through the session's error
 * translator. Transfer jobs run on the executor shared through TrapServices. close disconnects the
 * connector and ends the session.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy session on one store: it makes and connects the store's connector, and runs uploads
 * through the store's upload strategy.
 */
public abstract class BaseProxySession
{
    private static final Logger sLog = LoggerFactory.getLogger(BaseProxySession.class);

    private final TrapServices mTrapServices;
    private final Connector mRemote;

    protected BaseProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pCfg, String pProps) throws InvalidRequestException
    {
        mTrapServices = pTrapServices;
        mRemote = createRemoteSession(pKey);
        // adaptSessionConfig only changes what this debug line shows; by default the config is
        // logged unchanged.
        sLog.debug("Opening {} session with config [{}]", getSessionName(), adaptSessionConfig(pCfg));
        try {
            // Any connect failure becomes SESSION_INIT_FAILURE carrying the connector's message,
            // so callers see one kind of error however the store refuses.
            mRemote.connect();
        } catch (Exception e) {
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
        }
    }

    protected abstract String getSessionName();

    protected abstract Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException;

    protected abstract ErrorTranslator getErrorTranslator();

    protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

    protected SessionConfig adaptSessionConfig(SessionConfig pConfig)
    {
        return pConfig;
    }

    protected Connector getRemoteSession()
    {
        return mRemote;
    }

    /**
     * Every transfer runs on the services' one shared executor here; a subclass can override this
     * to choose an executor by transfer.
     */
    protected JobExecutor getTransferExecutor(TrapTransfer pTransfer)
    {
        return mTrapServices.getTransferExecutor();
    }

    /**
     * @return the result of the upload's last job
     * @throws TrapException when the upload failed
     */
    public Object upload(ConfiguredUpload pUpload) throws TrapException
    {
        try {
            return createUploadStrategy(pUpload).execute(pUpload.getSource());
        } catch (Throwable t) {
            // The translated error is rethrown unchanged if it is already a TrapException;
            // anything else becomes TRANSFER_ERROR whose message is the error's toString, for
            // example its class name and message.
            Throwable error = getErrorTranslator().translate(t);
            throw error instanceof TrapException ? (TrapException) error
                    : new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(error), error);
        }
    }

    public void close()
    {
        mRemote.disconnect();
    }
}
