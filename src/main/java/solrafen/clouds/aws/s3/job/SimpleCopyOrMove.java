/*
 * Runs a single copy or move of one object between bucket/key pairs as a transfer job with no
 * result value. runImpl calls the session's move or copy depending on the flag. An IOException or
 * ServiceException is logged as an error and rethrown, unless the job has been cancelled, in which
 * case it is logged only at debug level and dropped. getResult always returns null.
 */
package solrafen.clouds.aws.s3.job;

import solrafen.clouds.aws.s3.StorageSession;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.io.IOException;

import org.jets3t.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleCopyOrMove extends BaseTransferJob<Void>
{
    private static final Logger sLog = LoggerFactory.getLogger(SimpleCopyOrMove.class);

    private final StorageSession mS3Session;
    private final String mSrcBucket;
    private final String mSrcKey;
    private final String mDstBucket;
    private final String mDstKey;

    private final boolean mIsMove;

    public SimpleCopyOrMove(final StorageSession pS3Session, final String pSrcBucket, final String pSrcKey, final String pDstBucket, final String pDstKey,
                            final boolean pIsMove)
    {
        this.mS3Session = pS3Session;
        this.mSrcBucket = pSrcBucket;
        this.mSrcKey = pSrcKey;
        this.mDstBucket = pDstBucket;
        this.mDstKey = pDstKey;
        this.mIsMove = pIsMove;
    }

    /**
     * Describes the operation for log lines, for example "copy from: a:x, to: b:y".
     */
    private String getLogMessage()
    {
        String log = mIsMove ? "move" : "copy";
        log += (" from: " + mSrcBucket + ":" + mSrcKey + ", to: " + mDstBucket + ":" + mDstKey);
        return log;
    }

    @Override
    protected void runImpl() throws IOException, ServiceException
    {
        try
        {
            if (mIsMove)
            {
                mS3Session.move(mSrcBucket, mSrcKey, mDstBucket, mDstKey);
            }
            else
            {
                mS3Session.copy(mSrcBucket, mSrcKey, mDstBucket, mDstKey);
            }
        }
        catch (final IOException e)
        {
            // When the job was cancelled the failure is not rethrown, so runImpl returns normally.
            if (!isCancelled())
            {
                sLog.error("Error in " + getLogMessage() + ":" + e);
                throw e;
            }

            if (sLog.isDebugEnabled())
            {
                sLog.debug("Error in " + getLogMessage() + ":" + e);
            }
        }
        catch (final ServiceException e)
        {
            // Same rule as for IOException: rethrow only while the job is not cancelled.
            if (!isCancelled())
            {
                sLog.error("Error in " + getLogMessage() + ":" + e);
                throw e;
            }

            if (sLog.isDebugEnabled())
            {
                sLog.debug("Error in " + getLogMessage() + ":" + e);
            }
        }
    }

    @Override
    public Void getResult()
    {
        return null;
    }
}
