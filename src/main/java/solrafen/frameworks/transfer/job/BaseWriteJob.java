/*
 * Sends one byte range of a local file through a WriteCall, as a transfer job. Each attempt of
 * runImpl opens a new RangeStream over the range, hands it to the call, keeps the call's result
 * and closes the stream, so a retry starts again from the range's first byte. The retry handler is
 * taken from the call at construction. Errors pass through the call's translator, when it has one,
 * before the job records them.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.PositionableInputStream;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Runs a write call on a byte range of a local file. Each attempt opens the range afresh, so a
 * retry sends the same bytes again; the stream supports mark/reset and repositioning. The call's
 * retry handler decides on retries and its translator translates the last error.
 */
public class BaseWriteJob<T> extends BaseTransferJob<T>
{
    private final WriteCall<T> mCall;
    private final File mFile;
    private final long mOffset;
    private final long mLength;
    /**
     * Volatile because the thread running the attempt writes it and getResult reads it from other
     * threads; it stays null until a call returns.
     */
    private volatile T mResult;

    /**
     * @param pIndex zero-based part index, or -1 for a whole file
     */
    public BaseWriteJob(long pIndex, WriteCall<T> pCall, File pFile, long pOffset, long pLength)
    {
        super(pIndex);
        mCall = pCall;
        mFile = pFile;
        mOffset = pOffset;
        mLength = pLength;
        setRetryHandler(pCall.getRetryHandler());
    }

    @Override
    protected void runImpl() throws Throwable
    {
        // try-with-resources closes the file even when the call throws, so a failed attempt leaves
        // no handle open.
        try (RangeStream stream = new RangeStream(mFile, mOffset, mLength)) {
            mCall.setStream(stream);
            mResult = mCall.call();
        }
    }

    @Override
    protected void setError(Throwable pError)
    {
        ErrorTranslator translator = mCall.getErrorTranslator();
        super.setError(translator == null ? pError : translator.translate(pError));
    }

    @Override
    public T getResult()
    {
        return mResult;
    }

    /** The bytes [start, end) of a file; positions given to reposition count from start. */
    private static class RangeStream extends InputStream implements PositionableInputStream
    {
        private final RandomAccessFile mFile;
        private final long mStart;
        private final long mEnd;
        private long mPos;
        private long mMark;

        RangeStream(File pFile, long pOffset, long pLength) throws IOException
        {
            mFile = new RandomAccessFile(pFile, "r");
            mStart = pOffset;
            mEnd = pOffset + pLength;
            mPos = pOffset;
            mMark = pOffset;
        }

        @Override
        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] pBuf, int pOff, int pLen) throws IOException
        {
            if (mPos >= mEnd) {
                return -1;
            }
            // Seeks on every read because skip, reset and reposition move only mPos, not the file
            // pointer.
            mFile.seek(mPos);
            int n = mFile.read(pBuf, pOff, (int) Math.min(pLen, mEnd - mPos));
            // A file shorter than offset plus length ends in this IOException, not in a clean end
            // of stream.
            if (n < 0) {
                throw new IOException("File ended before byte [" + mEnd + "]");
            }
            mPos += n;
            return n;
        }

        @Override
        public long skip(long pCount)
        {
            // Clamped to the bytes left in the range; a negative count skips nothing.
            long n = Math.max(0L, Math.min(pCount, mEnd - mPos));
            mPos += n;
            return n;
        }

        @Override
        public int available()
        {
            // Capped so that ranges over 2 GiB still fit in an int.
            return (int) Math.min(Integer.MAX_VALUE, mEnd - mPos);
        }

        @Override
        public boolean markSupported()
        {
            return true;
        }

        @Override
        public void mark(int pReadLimit)
        {
            // The read limit is ignored, so the mark stays valid however much is read. Before any
            // mark is set, reset goes back to the range start.
            mMark = mPos;
        }

        @Override
        public void reset()
        {
            mPos = mMark;
        }

        @Override
        public void reposition(long pPosition) throws IOException
        {
            // pPosition counts from the range start and may equal its length. With offset 100 and
            // length 50, reposition(50) puts mPos at 150, the end of the stream, while
            // reposition(51) throws.
            if (pPosition < 0 || mStart + pPosition > mEnd) {
                throw new IOException("Position [" + pPosition + "] out of range [0, " + (mEnd - mStart) + "]");
            }
            mPos = mStart + pPosition;
        }

        @Override
        public void close() throws IOException
        {
            mFile.close();
        }
    }
}
