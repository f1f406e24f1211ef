/*
 * Serves the "gs" session type. It opens a GsSession connector for the session key's URI, maps
 * upload failures to proxy errors and gives each configured upload a GSUploadStrategy. The
 * strategy is an inner class, so every write call it creates uses the enclosing session's error
 * translator. Its starter is a GsUploadStarter. Data then goes either through one UploadFile call
 * for the whole length or through UploadMultipartPart calls. The part calls, the GsUploadFinisher
 * and the abort all work on the same resume info, cast to GsUploadTransfer.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.proc.UploadFile;
import solrafen.clouds.google.gs.GsMultiparts;
import solrafen.clouds.google.gs.GsSession;
import solrafen.clouds.google.gs.GsSessionFactory;
import solrafen.clouds.google.gs.job.GsUploadFinisher;
import solrafen.clouds.google.gs.job.GsUploadStarter;
import solrafen.clouds.google.gs.model.GsUploadTransfer;
import solrafen.clouds.google.gs.proc.UploadMultipartPart;
import solrafen.clouds.storage.Connector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.nio.file.FileAlreadyExistsException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSProxySession extends BaseProxySession{

	private static final Logger sLog = LoggerFactory.getLogger(GSProxySession.class);
	
	private static final String SESSION_NAME = "gs";
 
	public GSProxySession(TrapServices pTrapServices,SessionKey pKey, SessionConfig pCfg,String pProps) throws InvalidRequestException{
		super(pTrapServices,pKey,pCfg,pProps);
		if (sLog.isDebugEnabled())
			sLog.debug("Initialized gs proxy session with config [" + pCfg + "]");
	}
	
	@Override
	protected String getSessionName(){
		return SESSION_NAME;
	}
	
	/**
	 * Builds a new TreeSet on each call, so a caller that changes the returned set affects no
	 * other caller.
	 */
	public static Set<String> getAcceptedAliases(){
		TreeSet<String> result = new TreeSet<String>();
		result.add("google-gcs");
		return result;
	}
	
	@Override
	protected Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException{
		// A "gs" URI takes its credentials from the key through UserNfo, and exceptions from this
		// branch are not wrapped. Any other scheme is left to GsSessionFactory, whose failures
		// become SESSION_INIT_FAILURE carrying the cause's message.
		if ("gs".equals(pKey.getURI().getScheme())){
			UserNfo usrnfo = new UserNfo(pKey, true);
			GsSession result = new GsSession(usrnfo.getAccessId(), usrnfo.getSecretKey());
			result.configureFromUri(pKey.getURI());
			return result;
		} else {
			try {
				return GsSessionFactory.createGsSession(pKey.getURI());
			} catch(Exception ex){
				 throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, ex.getMessage(), ex);
			}
		}
	}
	
	@Override
	protected GsSession getRemoteSession(){
		return (GsSession)super.getRemoteSession();
	}

	/**
	 * Every throwable other than FileAlreadyExistsException goes through the S3 error translator,
	 * which is shared with S3ProxySession.
	 */
	@Override
	protected ErrorTranslator getErrorTranslator() {
		// A directory at the target (found by the upload starter) is reported as PATH_ALREADY_EXISTS.
		return pT -> pT instanceof FileAlreadyExistsException ? new InvalidRequestException(TrapError.PATH_ALREADY_EXISTS,
				pT.getMessage(), pT) : S3Errors.TRANSLATOR.translate(pT);
	}
	
	@Override
	protected UploadStrategy createUploadStrategy(ConfiguredUpload pUpload){
		TrapTransfer transfer = pUpload.getTransfer();
		return new GSUploadStrategy(transfer, this.getRemoteSession(), this.getTransferExecutor(transfer), pUpload.getGatheringUpload());
	}

	class GSUploadStrategy extends UploadStrategy {

		public GSUploadStrategy(TrapTransfer pTransfer, GsSession pSession, JobExecutor pExecutor, GatheringUpload pGathering){
			super(pTransfer, pSession, pExecutor, pGathering);
		}
		
		
		protected GsSession getRemoteSession(){
			return (GsSession)super.getRemoteSession();
		}
		
		protected GsUploadTransfer getResumeInfo(){
			return (GsUploadTransfer)super.getResumeInfo();
		}

		@Override
		protected AsJob<?> createUploadStarter() {
			final TrapTransfer transfer = getTransfer();
			// Example: MULTIPART or DYNAMIC gives true, while SINGLE_PUT or any other policy gives
			// false.
			final boolean useMultipart = transfer.getUploadPolicy() == UploadPolicy.MULTIPART || transfer.getUploadPolicy() == UploadPolicy.DYNAMIC; 
			// Timestamps go in twice, once folded into the storage metadata and once raw, and the
			// transfer section is passed through even when it is null.
			return new GsUploadStarter(getRemoteSession(), 
					transfer.getId(), 
					transfer.getURI(),
					transfer.getSizeToTransfer(), 
					transfer.getChunkSize(), 
					transfer.getPartSize(), 
					useMultipart, 
					transfer.isAllowResume(), 
					transfer.isUploadStartChecksEnabled(), 
					transfer.isDeleteBeforeUploadEnabled(),
					StorageMetaData.toMetaData(transfer.getTimeStamps(), transfer.getMetadata()), 
					transfer.getTimeStamps(), 
					null, 
					transfer.getTransferSection());
		}

		@Override
		protected WriteCall<?> createWriteFileCall(long pLength) {
			// Writes the whole length in one call, using the S3 UploadFile procedure on the GS
			// connector and the transfer URI as is, since toS3Uri returns it unchanged.
			return new UploadFile(getRemoteSession(), 
					getErrorTranslator(),
					S3ProxySession.toS3Uri(getTransfer()), 
					pLength,
					null,
					StorageMetaData.toMetaData(getTransfer().getTimeStamps(), getTransfer().getMetadata()));
		}

		@Override
		protected WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength) {
		    // Each part call gets the same GsUploadTransfer resume info that the finisher and the
		    // abort also use.
		    return new UploadMultipartPart(getRemoteSession(), 
		    		getErrorTranslator(), 
		    		getResumeInfo(), 
		    		pPartIndex, 
		    		pPartLength);
		  }
		
		protected AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs) {
			// The raw BaseWriteJob[] cast only drops the wildcard. The finisher also gets the
			// strategy's executor along with the resume info and all the part jobs.
			return new GsUploadFinisher(getRemoteSession(), this.getExecutor(), getResumeInfo(), (BaseWriteJob[])pJobs);
		}

		@Override
		protected void abortMultipartUpload() throws Exception {
		  // Builds a GsMultiparts helper on the same connector and executor, then deletes the
		  // upload described by the resume info.
		  final GsMultiparts mpSession = new GsMultiparts(getRemoteSession(), this.getExecutor());
		  mpSession.deleteMultipartUpload(this.getResumeInfo());
		}
	}
}
