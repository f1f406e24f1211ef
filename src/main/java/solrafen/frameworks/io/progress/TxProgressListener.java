package solrafen.frameworks.io.progress;

/** Hears of the progress of a stream transfer. */
public interface TxProgressListener {

    /** @param pTimeStamp ms when the first bytes went */
    void streamStarted(long pTimeStamp);

    /** @param pBytes bytes transferred since the last call */
    void progress(long pBytes);

    /** @param pTimeStamp ms when the stream closed */
    void streamClosed(long pTimeStamp);
}
