package solrafen.frameworks.io;

/**
 * Time stamps of a file, in milliseconds since the epoch; null when unknown.
 */
public class StatTimes {
    private final Long mAccessTime;
    private final Long mModifyTime;
    private final Long mChangeTime;

    public StatTimes(Long pAccessTime, Long pModifyTime, Long pChangeTime) {
        mAccessTime = pAccessTime;
        mModifyTime = pModifyTime;
        mChangeTime = pChangeTime;
    }

    public Long getAccessTime() {
        return mAccessTime;
    }

    public Long getModifyTime() {
        return mModifyTime;
    }

    public Long getChangeTime() {
        return mChangeTime;
    }
}
