package solrafen.frameworks.io;

import java.net.URI;

/**
 * A file or directory on a remote server, as a browse listing gives it.
 */
public class RemoteFile {
    private final URI mURI;
    private final boolean mDirectory;
    private final long mSize;
    private final long mLastModified;
    private final int mPermissions;
    private final StatTimes mStatTimes;

    /**
     * @param pLastModified ms since the epoch, 0 if unknown
     * @param pStatTimes    stored time stamps, may be null
     */
    public RemoteFile(URI pURI, boolean pDirectory, long pSize, long pLastModified, int pPermissions, StatTimes pStatTimes) {
        mURI = pURI;
        mDirectory = pDirectory;
        mSize = pSize;
        mLastModified = pLastModified;
        mPermissions = pPermissions;
        mStatTimes = pStatTimes;
    }

    /**
     * @return the server root of pURI: scheme, user info, host and port, with path "/"
     */
    public static URI getBaseURI(URI pURI) {
        return pURI.resolve("/");
    }

    public URI getURI() {
        return mURI;
    }

    public boolean isDirectory() {
        return mDirectory;
    }

    public long getSize() {
        return mSize;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public int getPermissions() {
        return mPermissions;
    }

    public StatTimes getStatTimes() {
        return mStatTimes;
    }
}
