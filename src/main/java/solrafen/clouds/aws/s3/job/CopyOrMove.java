/*
 * Copies or moves one object on a StorageSession. It chooses between a single copy job and an S3
 * multipart copy for sources over 5 GiB. The multipart path submits three kinds of job in order: a
 * start job that opens the upload, one part job per 5 GiB range that waits for that start, and a
 * completion job. The completion job waits for all parts, completes the upload, deletes the source
 * for a move and reports success. A registered cancel job and the completion job on failure both
 * go through cancelMultipartCopy, whose lock and done flag make the abort and its failure report
 * happen once. The simple path relays the child job's outcome through a listener.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.S3Session;
import solrafen.clouds.aws.s3.StorageSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.job.AbstractBrowseAction;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyOrMove
    extends AbstractBrowseAction<Void>
{
    static final Logger sLog = LoggerFactory.getLogger(CopyOrMove.class);
    private final StorageSession mSession;
    private final boolean mIsMove;
    private final String mSrcBucket;
    private final String mSrcKey;
    private final String mDstBucket;
    private final String mDstKey;
    private final Lock mCancelLock = new ReentrantLock();
    /**
     * Set after the first cancellation attempt, whether or not the abort succeeded; later calls
     * and the completion job use it to skip a second abort.
     */
    private volatile boolean mCanceledDone;
    /**
     * Written by executeImpl and read by the cancel and completion jobs; its result is the upload
     * needed to copy, complete or abort parts.
     */
    MultipartCopyStart mMultipartUploadStart;

    public CopyOrMove(JobExecutor pJobExecutor,
                      StorageSession pS3Session,
                      String pSrcBucket,
                      String pSrcKey,
                      String pDstBucket,
                      String pDstKey,
                      boolean pIsMove)
    {
        super(pJobExecutor, null);
        mSession = pS3Session;
        mIsMove = pIsMove;
        mSrcBucket = pSrcBucket;
        mSrcKey = pSrcKey;
        mDstBucket = pDstBucket;
        mDstKey = pDstKey;
    }

    @Override
    protected void executeImpl()
            throws IOException, ServiceException, BrowseException
    {
        String log = mIsMove ? "move" : "copy";
        log = log + " from: " + mSrcBucket + ":" + mSrcKey + ", to: " + mDstBucket + ":" + mDstKey;
        // Reads only the object's properties, which give the length that decides which path is
        // taken.
        StorageObject src = mSession.getObjectProperties(mSrcBucket, mSrcKey);

        if (src == null) {
            sLog.error("Source object not found for " + log);
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
                                      "File or Directory not found. (" + mSrcBucket
                                      + "," + mSrcKey + ").");
        }

        // objects larger than 5 GiB are copied in parts
        if (src.getContentLength() > 5368709120L
            && mSession instanceof S3Session)
        {
            if (sLog.isDebugEnabled() ) {
                sLog.debug("Performing multipart " + log + ", with session: " + mSession);
            }
            if (!(mSession  instanceof S3Session)) {
                throw new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR,
                                          "Multipart copy is not supported.");
            }
            // The destination is a fresh S3Object; it carries the source's modifiable metadata
            // only when both buckets are the same.
            S3Object destObject = new S3Object(mDstKey);
            boolean replaceMeta = false;
            // If the bucket names are the same, the metadata is copied over to the destination
            if (mSrcBucket.equals(mDstBucket)) {
                destObject.addAllMetadata(src.getModifiableMetadata());
                replaceMeta = true;
            }
            // Each part covers at most 5 GiB.
            long partLen = 5368709120L;
            destObject.setBucketName(mDstBucket);

            mMultipartUploadStart = new MultipartCopyStart((S3Session) mSession, destObject);
            // The cancel job aborts on the server only once the start job has a result; cancelling
            // before that just fails the action.
            setCancelJob(new CancelMultipartCopy());
            submitJob(mMultipartUploadStart);
            // start up all the copy parts
            long len = src.getContentLength();
            List<MultipartCopyPart> mcps = new ArrayList<MultipartCopyPart>();
            // Splits 0..len-1 into inclusive ranges numbered from 1, with the last end clamped to
            // len-1. For len = 5368709121 (5 GiB plus one byte), part 1 is 0..5368709119 and part
            // 2 is 5368709120..5368709120, a single byte.
            for (long start = 0; start < len; ) {
                long end = start + (partLen-1) <= (len-1) ? start + (partLen-1) : (len - 1);
                MultipartCopyPart cp = new MultipartCopyPart(mcps.size() + 1,
                                                             mSrcBucket, mSrcKey,
                                                             start, end, (S3Session) mSession,
                                                             mMultipartUploadStart);
                // Parts are submitted at once; each one blocks until the start job yields the
                // upload before copying.
                submitJob(cp);
                mcps.add(cp);
                start = end + 1;
            }
            // The completion job receives every part job so it can wait on them and gather their
            // results.
            CompleteMultipartCopy fini =
                new CompleteMultipartCopy(mcps.toArray(new MultipartCopyPart[mcps.size()]),
                                          mSrcBucket, mSrcKey);
            submitJob(fini);
            // Success or failure of the multipart path is reported later by the completion or
            // cancel job, not here.
            return;
        }

        if (sLog.isDebugEnabled() ) {
            sLog.debug("Performing simple " + log);
        }
        SimpleCopyOrMove scom =
            new SimpleCopyOrMove(mSession, mSrcBucket, mSrcKey, mDstBucket, mDstKey, mIsMove);
        // The listener turns the child job's end into this action's completion or failure;
        // jobStarted and jobTerminated need no handling.
        scom.addJobListener(new JobListener<Void>() {
            @Override
            public void jobStarted(AsJob<Void> pJob)
            { }

            @Override
            public void jobFinished(AsJob<Void> pJob, boolean pCompleted)
            {
                if (pCompleted) {
                    actionCompleted();
                } else {
                    actionFailed("Simple copy or move did not complete.", pJob.getError());
                }
            }

            @Override
            public void jobError(AsJob<Void> pJob)
            {
                actionFailed("Simple copy or move failed.", pJob.getError());
            }

            @Override
            public void jobTerminated(AsJob<Void> pJob)
            { }
        });

        submitJob(scom);
    }

    private void cancelMultipartCopy()
            throws IOException, ServiceException
    {
        // Serializes cancellation coming from the cancel job and from the completion job.
        mCancelLock.lock();
        if (mCanceledDone) {
            mCancelLock.unlock();
            return;
        }
        try {
            // Without a started upload there is nothing to abort on the server, but the action is
            // still marked failed below.
            if (mMultipartUploadStart != null && mMultipartUploadStart.getResult() != null) {
                // The abort runs on a new session built from the shared one, and that session is
                // disconnected in the finally block.
                S3Session sess = new S3Session((S3Session) mSession, null);
                try {
                    // abort on a separate session derived from the shared one
                    S3Session s = sess != null ? sess : (S3Session) mSession;
                    s.multipartAbortUpload(mMultipartUploadStart.getResult());
                }
                finally {
                    if (sess != null) {
                        sess.disconnect();
                    }
                }
            }
        }
        finally {
            // Runs even if the abort throws, so the action is still failed and no later call
            // attempts the abort again.
            mCanceledDone = true;
            mCancelLock.unlock();
            actionFailed("Multipart copy canceled.", null);
        }
    }

    private void completeMultipartCopy(List<MultipartPart> etags)
        throws IOException, ServiceException
    {
        try {
            // Completion needs the upload opened by the start job; if it never produced one, the
            // action fails without a server call.
            if (mMultipartUploadStart != null && mMultipartUploadStart.getResult() != null) {
                ((S3Session) mSession).multipartCompleteUpload(mMultipartUploadStart.getResult(),
                                                               etags);
            } else {
                actionFailed("No Multipart upload initialized.", null);
            }
        }
        catch (IOException io) {
            // The failure is reported to the action and also rethrown, so the completion job
            // itself ends with the error.
            actionFailed("Error (io) completing multipart copy: " + io, io);
            throw io;
        }
        catch (ServiceException ss) {
            actionFailed("Error completing multipart copy: " + ss, ss);
            throw ss;
        }
    }

    class CancelMultipartCopy
        extends BaseTransferJob<Void>
    {
        @Override
        protected void runImpl()
                throws Exception
        {
            if (sLog.isDebugEnabled()) {
                sLog.debug("CancelMultipartCopy for: " + mMultipartUploadStart.getResult());
            }
            cancelMultipartCopy();
        }

        @Override public Void getResult()
        {
            return null;
        }
    }

    class CompleteMultipartCopy
        extends BaseTransferJob<Void>
    {
        private final WaitForAll mWfa;
        private final String mSrcBucket;
        private final String mSrcKey;

        CompleteMultipartCopy(MultipartCopyPart[] pFutures, String pSrcBucket, String pSrcKey)
        {
            // Waits on all part jobs; their results, read after the wait, are the part tags the
            // completion request needs.
            mWfa = new WaitForAll(pFutures);
            mSrcBucket = pSrcBucket;
            mSrcKey = pSrcKey;
        }

        @Override
        protected void runImpl()
                throws Exception
        {
            mWfa.waitForAll();
            // A cancelled wait or any part error abandons the whole upload.
            if (mWfa.isCancelled() || mWfa.getError() != null) {
                String name = mIsMove ? "move" : "copy";
                // The upload was already aborted and the failure reported, so nothing is left to
                // do.
                if (mCanceledDone) {
                    sLog.info("CompleteMultipartCopy - multipart " + name
                              + " was cancelled: returning");
                    return;
                } else if (isActionCanceled()) {
                    String info = "CompleteMultipartCopy cancelled - Canceling multipart "
                                  + name + ": wait "
                                  + (mWfa.isCancelled() ? "was canceled" : "had error");
                    if (mWfa.getError() != null) {
                        info += ", error: <" + mWfa.getError() + ">";
                    }
                    sLog.info(info);
                } else {
                    sLog.warn("CompleteMultipartCopy - Canceling multipart " + name + ": wait "
                              + (mWfa.isCancelled() ? "was cancelled" : "had error"), mWfa.getError());
                }
                cancelMultipartCopy();
                return;
            }
            List<MultipartPart> etags = new ArrayList<MultipartPart>();
            List<AsJob< ? >> allParts = mWfa.getResult();
            for (int i = 0; i < allParts.size(); i++) {
                // Each part's result is its MultipartPart, gathered in the order the wait returns
                // the jobs.
                etags.add(((MultipartCopyPart) allParts.get(i)).getResult());
            }
            completeMultipartCopy(etags);
            // For a move, the source is deleted only after the completion call returns.
            if (mIsMove) {
                mSession.deleteObject(mSrcBucket, mSrcKey);
            }
            actionCompleted();
        }

        @Override public Void getResult()
        {
            return null;
        }
    }
}
