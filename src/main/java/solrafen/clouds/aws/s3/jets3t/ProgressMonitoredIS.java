/*
 * Wraps a stream in the jets3t progress-monitoring stream so reads are counted by an
 * ISProgressWatcher, and lets another thread stop the reader through halt(). The volatile halted
 * flag is checked before each read. Once it is set, reads report end of stream (-1) or throw
 * SlowStreamException. An IOException raised while halted is rethrown as SlowStreamException, so
 * callers can tell a deliberate stop from a plain I/O failure. reset() clears the flag and rewinds
 * the wrapped stream, so a mark() must come before the halt if reading is to resume.
 */
package solrafen.clouds.aws.s3.jets3t;

import solrafen.frameworks.httpclient.SlowStreamException;
import solrafen.frameworks.io.progress.InputStreamWrapper;
import solrafen.frameworks.io.progress.MonitoredStream;

import java.io.IOException;
import java.io.InputStream;

import org.jets3t.service.ServiceException;
import org.jets3t.service.io.ProgressMonitoredInputStream;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressMonitoredIS
    extends ProgressMonitoredInputStream
    implements MonitoredStream, InputStreamWrapper
{
    private static final Logger sLog = LoggerFactory.getLogger(ProgressMonitoredIS.class);
    private boolean mThrowOnHalt;
    /**
     * Volatile so that a halt() made on another thread is seen by the thread that is reading.
     */
    private volatile boolean mHalted;
    private StorageObject mS3Object;
    private volatile String mId;

    public ProgressMonitoredIS(InputStream pInputStream, ISProgressWatcher pProgressWatcher)
    {
        super(pInputStream, pProgressWatcher);
        // The id defaults to the name of the thread that builds the stream; setId can replace it,
        // and toString appends it for logging.
        setId(Thread.currentThread().getName());
    }

    public ProgressMonitoredIS(StorageObject pS3Object, ISProgressWatcher pProgressWatcher)
        throws ServiceException
    {
        // Opens the object's data stream, which can throw ServiceException; the object is kept so
        // getS3Object can return it.
        this(pS3Object.getDataInputStream(), pProgressWatcher);
        mS3Object = pS3Object;
        sLog.debug("Created ProgressMonitoredIS: " + this);
    }

    public String getId()
    {
        return mId;
    }

    public void setId(String pId)
    {
        mId = pId;
    }

    public StorageObject getS3Object()
    {
        return mS3Object;
    }

    @Override
    public ISProgressWatcher getProgressWatcher()
    {
        // the constructors only accept an ISProgressWatcher
        return (ISProgressWatcher) this.progressWatcher;
    }

    public long getBytesTransferred()
    {
        // Delegates to the watcher, so the figure is whatever it has accumulated from reads passed
        // through the superclass.
        return getProgressWatcher().getBytesTransferred();
    }

    public boolean isHalted()
    {
        return mHalted;
    }

    public void halt()
    {
        mHalted = true;
    }

    @Override
    public void reset()
        throws IOException
    {
        // Cleared before rewinding so the next read reaches the stream again; the watcher is then
        // told through streamHalted.
        mHalted = false;
        getWrappedInputStream().reset();
        getProgressWatcher().streamHalted();
    }

    @Override
    public void mark(int readlimit)
    {
        getWrappedInputStream().mark(readlimit);
    }

    @Override
    public boolean markSupported()
    {
        return getWrappedInputStream().markSupported();
    }

    @Override
    public int read() throws IOException
    {
        // After a halt no bytes are read: -1 makes the caller see end of stream, unless
        // mThrowOnHalt asks for an exception instead.
        if (mHalted) {
            if (mThrowOnHalt) {
                throw new SlowStreamException();
            }
            return -1;
        }
        try {
            return super.read();
        }
        catch (IOException e) {
            // The halt happened while the read was blocked, so the failure is reported as a
            // slow-stream stop with the original exception as cause.
            if (mHalted) {
                throw new SlowStreamException("Stream halted", e);
            }
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (mHalted) {
            if (mThrowOnHalt) {
                throw new SlowStreamException();
            }
            return -1;
        }
        try {
            return super.read(b, off, len);
        }
        catch (IOException e) {
            if (mHalted) {
                throw new SlowStreamException("Stream halted", e);
            }
            throw e;
        }
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        if (mHalted) {
            if (mThrowOnHalt) {
                throw new SlowStreamException();
            }
            return -1;
        }
        try {
            return super.read(b);
        }
        catch (IOException e) {
            // A SlowStreamException raised further down is rethrown as it is rather than being
            // wrapped in another one.
            if (e instanceof SlowStreamException) {
                throw e;
            }
            if (mHalted) {
                throw new SlowStreamException("Stream halted", e);
            }
            throw e;
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + ", id: " + getId();
    }
}
