/*
 * Uploads a local file as a chain of jobs on one executor. execute runs the subclass's starter
 * first and keeps its resume info. It then either runs a single write-file job, or submits one
 * write-part job per chunk from the resume point and hands them all to the finalizer, whose result
 * it returns. Subclasses build the jobs and calls through the abstract factories and read the
 * shared state through the protected getters.
 */
package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.UploadResume;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one upload: the starter job, then one write-file call or the part calls from the lowest
 * contiguous byte the starter found, then the finalizer. A failed multipart upload that may not
 * resume is aborted.
 */
public abstract class UploadStrategy
{
    private static final Logger sLog = LoggerFactory.getLogger(UploadStrategy.class);

    private final TrapTransfer mTransfer;
    private final Connector mSession;
    private final JobExecutor mExecutor;
    private final GatheringUpload mGathering;
    /**
     * Holds the starter's result. It is null before execute runs or when the starter returns null;
     * in that case the parts begin at the section start and no abort is tried.
     */
    private UploadResume<?> mResumeInfo;

    protected UploadStrategy(TrapTransfer pTransfer, Connector pSession, JobExecutor pExecutor, GatheringUpload pGathering)
    {
        mTransfer = pTransfer;
        mSession = pSession;
        mExecutor = pExecutor;
        mGathering = pGathering;
    }

    protected abstract AsJob<?> createUploadStarter() throws Exception;

    protected abstract WriteCall<?> createWriteFileCall(long pLength);

    /** @param pPartIndex zero-based index of the part */
    protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    protected abstract void abortMultipartUpload() throws Exception;

    /**
     * Uploads the bytes of pSource.
     *
     * @return the finalizer's or the single put's result
     */
    public Object execute(File pSource) throws Throwable
    {
        // The starter runs to completion before anything else, because its result decides where
        // the parts begin and whether a failure may abort.
        mResumeInfo = (UploadResume<?>) runJob(createUploadStarter());
        TransferSection section = mTransfer.getTransferSection();
        long size = mTransfer.getSizeToTransfer();
        // Only a whole-object transfer with the SINGLE_PUT policy takes the one-job path; a
        // section always goes through parts, and index -1 marks the job as no part.
        if (section == null && mTransfer.getUploadPolicy() == UploadPolicy.SINGLE_PUT) {
            return runJob(writeJob(-1, createWriteFileCall(size), pSource, 0, size));
        }
        long chunk = mTransfer.getChunkSize();
        long start = section == null ? 0 : section.getStartOffset();
        long end = section == null ? size : start + section.getLength();
        // Resuming skips the bytes already stored but never goes below the section start.
        long from = mResumeInfo == null ? start : Math.max(start, mResumeInfo.getLowestContiguousByte());
        List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
        for (long offset = from; offset < end; offset += chunk) {
            long length = Math.min(chunk, end - offset);
            // The index counts chunks from the start of the object, not of the section, and needs
            // a positive chunk size. Example: with a 5 MiB chunk, a section starting at 10 MiB
            // with length 7 MiB gives index 2 (5 MiB at offset 10 MiB), then index 3 (2 MiB at
            // offset 15 MiB).
            int index = (int) (offset / chunk);
            BaseWriteJob<?> job = writeJob(index, createWritePartCall(index, offset, length), pSource, offset, length);
            jobs.add(job);
            // Part jobs are not awaited here. When from is at or past end, no part is made and the
            // finalizer gets an empty array.
            mExecutor.submit(job);
        }
        sLog.debug("Uploading [{}] from byte [{}] in [{}] parts", mTransfer.getURI(), from, jobs.size());
        AsJob<?> finalizer = createMultipartFinalizer(jobs.toArray(new BaseWriteJob<?>[jobs.size()]));
        try {
            Object result = runJob(finalizer);
            // A null result fails only a whole-object upload; for a section it is returned as it
            // is.
            if (result == null && section == null) {
                throw new TrapException(TrapError.TRANSFER_ERROR, "Upload of [" + mTransfer.getURI() + "] not completed");
            }
            return result;
        } catch (Throwable t) {
            // The null-result exception above also lands here. An abort needs resume to be
            // disallowed, a whole object and a started upload; an exception thrown by the abort
            // replaces t.
            if (!mTransfer.isAllowResume() && section == null && mResumeInfo != null) {
                abortMultipartUpload();
            }
            throw t;
        }
    }

    private Object runJob(AsJob<?> pJob) throws Throwable
    {
        mExecutor.submit(pJob);
        pJob.waitForDone();
        // The error is checked before cancellation, so a job that both failed and was cancelled
        // rethrows its own error.
        if (pJob.getError() != null) {
            throw pJob.getError();
        }
        if (pJob.isCancelled()) {
            throw new TrapException(TrapError.TRANSFER_ERROR, "Upload of [" + mTransfer.getURI() + "] cancelled");
        }
        return pJob.getResult();
    }

    /**
     * Keeps the job's result type tied to the type of the call.
     */
    private static <T> BaseWriteJob<T> writeJob(long pIndex, WriteCall<T> pCall, File pSource, long pOffset, long pLength)
    {
        return new BaseWriteJob<T>(pIndex, pCall, pSource, pOffset, pLength);
    }

    protected TrapTransfer getTransfer()
    {
        return mTransfer;
    }

    protected Connector getRemoteSession()
    {
        return mSession;
    }

    protected JobExecutor getExecutor()
    {
        return mExecutor;
    }

    protected GatheringUpload getGatheringUpload()
    {
        return mGathering;
    }

    protected UploadResume<?> getResumeInfo()
    {
        return mResumeInfo;
    }
}
