/*
 * Serves the "s3" session type and is the base for the ICOS and OSS sessions, which replace only
 * connector creation. createRemoteSession builds the S3Session, errors go through
 * S3Errors.TRANSLATOR, and each configured upload gets an S3UploadStrategy. The strategy picks a
 * starter from the transfer's section and upload policy. It then writes either the whole file with
 * UploadFile or single parts with UploadMultipartPart, and finishes or aborts through the
 * S3UploadObject held as resume info. initializeService and destroyService delegate to the
 * matching static S3Session methods.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.S3SessionFactory;
import solrafen.clouds.aws.s3.job.MultipartUploadFinish;
import solrafen.clouds.aws.s3.job.MultipartUploadSectionFinish;
import solrafen.clouds.aws.s3.job.MultipartUploadStart;
import solrafen.clouds.aws.s3.job.S3UploadStart;
import solrafen.clouds.aws.s3.job.SectionUploadStart;
import solrafen.clouds.aws.s3.job.SectionZeroUploadStart;
import solrafen.clouds.aws.s3.model.S3UploadObject;
import solrafen.clouds.aws.s3.proc.UploadFile;
import solrafen.clouds.aws.s3.proc.UploadMultipartPart;
import solrafen.clouds.storage.Connector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ProxySession extends BaseProxySession{

	private static final Logger sLog = LoggerFactory.getLogger(S3ProxySession.class);
	
	private static final String SESSION_NAME = "s3";
 
	public static Set<String> getAcceptedAliases(){
		TreeSet<String> result = new TreeSet<String>();
		result.add("aws-s3");
		result.add("ibm-s3");
		return result;
	}
	
	public S3ProxySession(TrapServices pTrapServices,SessionKey pKey, SessionConfig pCfg,String pProps) throws InvalidRequestException{
		super(pTrapServices,pKey,pCfg,pProps);
		if (sLog.isDebugEnabled())
			sLog.debug("Initialized " + this.getSessionName() + " proxy session with config [" + pCfg + "]");
	}
	
	@Override
	protected String getSessionName(){
		return SESSION_NAME;
	}
	
	public static void initializeService(){
		S3Session.initializeService(); 
	}
	
	public static void destroyService(){
		S3Session.destroyService();
	}
	
	@Override
	protected Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException{
		// The empty-secret check sits before the try, so its error is not rewrapped. Example: id
		// "a" with secret "" throws INVALID_LOGIN_PASSWORD, id "" uses the no-argument S3Session
		// constructor, and id "a" with secret "k" uses the pair.
		if ("s3".equals(pKey.getURI().getScheme())){
			UserNfo usrnfo = new UserNfo(pKey, true);
			if ((usrnfo.getAccessId().length() > 0) && (usrnfo.getSecretKey().length() == 0))
				throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD, "Invalid login/password (empty password)");
			
			try {
				S3Session result = usrnfo.getAccessId().length() == 0 ?
				new S3Session() : new S3Session(usrnfo.getAccessId(), usrnfo.getSecretKey());
				result.configureFromUri(pKey.getURI());
				return result;
			} catch(Exception ex){
				 throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, ex.getMessage(), ex);
			}
		} else {
			try {
				// Other schemes go to S3SessionFactory, whose failures also become
				// SESSION_INIT_FAILURE.
				return S3SessionFactory.createS3Session(pKey.getURI());
			} catch(Exception ex){
				 throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, ex.getMessage(), ex);
			}
		}
	}
	
	@Override
	protected S3Session getRemoteSession(){
		return (S3Session)super.getRemoteSession();
	}

	@Override
	protected ErrorTranslator getErrorTranslator() {
		return S3Errors.TRANSLATOR;
	}
	
	/**
	 * Returns the transfer URI unchanged, and it is package-visible so the whole-file write in
	 * GSProxySession can use it too.
	 */
	static URI toS3Uri(TrapTransfer pTransfer){
		return pTransfer.getURI();
	}
	
	@Override
	protected UploadStrategy createUploadStrategy(ConfiguredUpload pUpload){
		return new S3UploadStrategy(pUpload.getTransfer(), this.getRemoteSession(), this.getTransferExecutor(pUpload.getTransfer()), pUpload.getGatheringUpload());
	}

	class S3UploadStrategy extends UploadStrategy {

		public S3UploadStrategy(TrapTransfer pTransfer, S3Session pSession, JobExecutor pExecutor, GatheringUpload pGathering){
			super(pTransfer, pSession, pExecutor, pGathering);
		}
		
		
		protected S3Session getRemoteSession(){
			return (S3Session)super.getRemoteSession();
		}

		@Override
		protected S3UploadStart createUploadStarter() throws Exception {
			TrapTransfer transfer = getTransfer();
			boolean delBeforeUpload = transfer.isDeleteBeforeUploadEnabled();
			Browsable.BucketAndKey bn = Browsable.Helper.getBucketAndKey(transfer.getURI(), false, true);
			// Delete-before-upload is turned off when the target bucket uses versioning, so a
			// request with deletion enabled on a versioned bucket proceeds as if it were disabled.
			if (delBeforeUpload && this.getRemoteSession().useBucketVersioning(bn.getBucket())){
				if (sLog.isDebugEnabled()) sLog.debug("Versioning is enabled switching to no delete before upload.");
				delBeforeUpload = false;
			}
			// Section transfers ignore the upload policy. The first section gets
			// SectionZeroUploadStart, the only section starter that also receives the storage
			// metadata, and each later section gets SectionUploadStart.
			if (transfer.getTransferSection() != null) {
				if (transfer.getTransferSection().isFirst()) {
					return new SectionZeroUploadStart(getRemoteSession(), 
							transfer.getId(), 
							S3ProxySession.toS3Uri(transfer), 
							transfer.isAllowResume(), 
							delBeforeUpload, 
							transfer.getPartSize(),
							StorageMetaData.toMetaData(transfer.getTimeStamps(), transfer.getMetadata()),
							transfer.getChunkSize(),
							transfer.getTransferSection());
				} else {
					return new SectionUploadStart(getRemoteSession(), 
							transfer.getId(), 
							S3ProxySession.toS3Uri(transfer), 
							transfer.isAllowResume(), 
							delBeforeUpload, 
							transfer.getPartSize(), 
							transfer.getChunkSize(),
							transfer.getTransferSection());		
				}
			} else {
			
				switch(transfer.getUploadPolicy()){
					case SINGLE_PUT : return new S3UploadStart(getRemoteSession(), S3ProxySession.toS3Uri(transfer), transfer.isUploadStartChecksEnabled(), delBeforeUpload);
					case MULTIPART: 
					case DYNAMIC: 
						// Multipart and dynamic policies share one starter. One argument is the
						// chunk size when no gathering upload is set and -1 when one is set.
						return new MultipartUploadStart(
							getRemoteSession(), 
							transfer.getId(),
							S3ProxySession.toS3Uri(transfer), 
							null, 
							transfer.isAllowResume() && (transfer.getTransferSection() == null), 
							delBeforeUpload, 
							getGatheringUpload() == null ? transfer.getChunkSize() : -1,
							StorageMetaData.toMetaData(transfer.getTimeStamps(), transfer.getMetadata()),
							transfer.getChunkSize(),
							transfer.getTransferSection());
					  
					// Any other policy throws IllegalArgumentException naming it.
					default: throw new IllegalArgumentException("Unknown upload policy [" + this.getTransfer().getUploadPolicy() + "]");
				}
			}
		}

		protected WriteCall<?> createWriteFileCall(long pLength) {
			return new UploadFile(getRemoteSession(), 
					getErrorTranslator(),
					S3ProxySession.toS3Uri(getTransfer()), 
					pLength,
					null,
					StorageMetaData.toMetaData(getTransfer().getTimeStamps(), getTransfer().getMetadata()));
		}

		protected AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs) {
			// A section transfer is completed with MultipartUploadSectionFinish, which also gets
			// the section, the total size to transfer and the chunk size. A plain transfer uses
			// MultipartUploadFinish with only the upload object and the part jobs.
			if (getTransfer().getTransferSection() != null) {
				return new MultipartUploadSectionFinish(
						getRemoteSession(), 
						(S3UploadObject)getResumeInfo(), 
						(BaseWriteJob[])pJobs, 
						getTransfer().getTransferSection(),
						getTransfer().getSizeToTransfer(),
						getTransfer().getChunkSize());
				
			} else {
				return new MultipartUploadFinish(
					getRemoteSession(), 
					(S3UploadObject)getResumeInfo(), 
					(BaseWriteJob[])pJobs);
			}
		}

		@Override
		protected void abortMultipartUpload() throws Exception {
			// Relies on the resume info being an S3UploadObject, as the finalizer and the part
			// calls also assume.
			this.getRemoteSession().multipartAbortUpload(((S3UploadObject)getResumeInfo()).getUpload());
		}

		@Override
		protected WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength) {
			// Every part call shares the same S3UploadObject resume info and the enclosing
			// session's error translator.
			return new UploadMultipartPart(getRemoteSession(), 
					getErrorTranslator(),
					(S3UploadObject)getResumeInfo(), 
					pPartIndex, 
					pPartLength);
		}
		
	}
}
