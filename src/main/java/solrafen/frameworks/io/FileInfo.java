package solrafen.frameworks.io;

/**
 * What is known of a file or directory.
 */
public interface FileInfo {

    boolean isDirectory();

    /** @return the last modification, in ms since the epoch, 0 if unknown */
    long getLastModified();

    /** @return the size in bytes, -1 for a directory */
    long getSize();

    /** @return the stored time stamps, null if none */
    StatTimes getStatTimes();

    class Default implements FileInfo {
        private final long mLastModified;
        private final long mSize;
        private StatTimes mStatTimes;

        /** A directory. */
        public Default(long pLastModified) {
            this(pLastModified, -1);
        }

        /** A file, or a directory when pSize is negative. */
        public Default(long pLastModified, long pSize) {
            mLastModified = pLastModified;
            mSize = pSize;
        }

        public boolean isDirectory() {
            return mSize < 0;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public long getSize() {
            return mSize;
        }

        public StatTimes getStatTimes() {
            return mStatTimes;
        }

        public void setStatTimes(StatTimes pStatTimes) {
            mStatTimes = pStatTimes;
        }
    }
}
