/*
 * Runs the start step of an upload to one destination URI. runImpl resolves the URI to a bucket
 * and key through the session, and checkPreconditions may reject the path when a directory already
 * exists there. startImpl then calls prepareStartUpload, which here only runs prepareUpload and
 * yields no state. The flags fixed at construction govern both the start checks and the pre-upload
 * delete. Errors raised during the job pass through S3Errors before they reach the base job.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.StorageSession;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.IOException;
import java.net.URI;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadStart extends BaseTransferJob<Object> implements AsConstants {

    private static final Logger sLog = LoggerFactory.getLogger(UploadStart.class);

    private static final String ENABLE_CHECK_DIR_BEFORE_UPLOAD_PROP =
        "solrafen.session.upload.check-dir-before-upload";

    /**
     * Read once, when the class loads, from JVM system properties, with a default of true;
     * changing the property later has no effect on this process.
     */
    private static final boolean ENABLE_CHECK_DIR_BEFORE_UPLOAD = ConfigProps.getBoolProperty(
        System.getProperties(), ENABLE_CHECK_DIR_BEFORE_UPLOAD_PROP, true);

    protected final StorageSession                mSession;
    protected final boolean                       mEnableStartchecks;
    protected final boolean                       mDeleteBeforeUpload;
    protected final URI                            mDestURI;

    /**
     * A null session or URI is rejected here, so runImpl, getTransferConfig and getDescription can
     * dereference both without checks.
     */
    public UploadStart(
                       final StorageSession pSession,
                       URI pURI,
                       final boolean pEnableStartchecks,
                       final boolean pDeleteBeforeUpload) {
        super(-1L);
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        if (pURI == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }
        mSession = pSession;
        mDestURI = pURI;

        mEnableStartchecks = pEnableStartchecks;
        mDeleteBeforeUpload = pDeleteBeforeUpload;
    }

    protected void prepareUpload(final String pBucket, final String pKey)
                    throws IOException, ServiceException {
        if(sLog.isDebugEnabled()) {
            sLog.debug("prepareUpload - doing start checks: " + mEnableStartchecks);
        }
        // The delete happens only when both flags are set, and the properties lookup keeps an
        // absent key from being deleted. A 404 or 403 from either call is swallowed, so a missing
        // or unreadable object does not stop the upload; any other service error propagates.
        if (mDeleteBeforeUpload && mEnableStartchecks) {
            try {
                StorageObject s3 = mSession.getObjectProperties(pBucket, pKey);
                if (s3 != null) {
                    mSession.deleteObject(pBucket, pKey, false);
                }
            }
            catch (ServiceException sex) {
                if ((sex.getResponseCode() != 404 && sex.getResponseCode() != 403)) { throw sex; }
            }
        }
    }

    /**
     * Hook for subclasses that produce per-upload state; this version ignores pAllowResume, only
     * runs prepareUpload and returns null.
     */
    protected Object prepareStartUpload(final String pBucket, final String pKey,
            final boolean pAllowResume)
                throws IOException, ServiceException {
        this.prepareUpload(pBucket, pKey);
        return null;
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        // Called after the base initialization, so S3Errors attaches this job to the session's
        // retry handling once the base job is set up.
        S3Errors.setRetryHandlerTo(mSession, this);
    }

    protected void checkPreconditions(final String pBucket, final String pKey) throws Exception {
        // The system property can switch the directory check off for every job, even when this job
        // enables start checks. The session call comes last in the condition, so it is skipped
        // when either flag is false.
        if (ENABLE_CHECK_DIR_BEFORE_UPLOAD && mEnableStartchecks && mSession.directoryExists(
            pBucket, pKey)) {
            throw new InvalidRequestException(TrapError.PATH_ALREADY_EXISTS,
                "A directory exists with this path: " + pKey);
        }
    }

    protected void startImpl(final String pBucket, final String pKey) throws Exception {
        this.prepareStartUpload(pBucket, pKey, false);
    }

    /**
     * Final, so subclasses change behavior only through checkPreconditions and startImpl.
     * Preconditions run first, so an existing directory fails the job before any delete or upload
     * starts.
     */
    protected final void runImpl() throws Exception {
        final Browsable.BucketAndKey bn =
                mSession.getBucketAndKey(mDestURI, false, false);
        checkPreconditions(bn.getBucket(), bn.getKey());
        startImpl(bn.getBucket(), bn.getKey());
    }

    @Override
    public Object getResult() {
        return null;
    }

    protected TransferConfig getTransferConfig() {
        return mSession.getServiceConfig().getTransferConfig();
    }

    @Override
    protected void setError(Throwable t) {
        // Each error passes through S3Errors.translateToTrap before being stored, so the base job
        // only ever holds the translated form.
        super.setError(S3Errors.translateToTrap(t));
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " for [" + mDestURI.getPath() + "]";
    }
}
