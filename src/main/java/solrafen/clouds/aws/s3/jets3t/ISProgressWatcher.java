/*
 * Extends the JetS3t byte progress watcher to write tab-separated progress lines to a dedicated
 * log and to notify registered TxProgressListeners. A stream starts on the first resetWatcher call
 * and is updated through updateBytesTransferred. It ends through clearHistory or onException; both
 * log final bytes, duration and Mbit/s and notify listeners. Listener failures at start and close
 * are printed, not passed on.
 */
package solrafen.clouds.aws.s3.jets3t;

import solrafen.frameworks.io.progress.StreamProgressWatcher;
import solrafen.frameworks.io.progress.TxProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jets3t.service.io.BytesProgressWatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BytesProgressWatcher} implementation that notifies {@link TxProgressListener}s on transfer process.
 */
public class ISProgressWatcher extends org.jets3t.service.io.BytesProgressWatcher
        implements StreamProgressWatcher {

  private static final String START = "STA:";
  private static final String UPDATE = "UPD:";
  private static final String REMOVED = "REM:";
  private static final String CLOSED = "CLO:";
  private static final String EXCEPT = "EXC:";
  /**
   * SimpleDateFormat is not thread-safe, so formatDate locks on it while formatting.
   */
  private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static final Logger sProgressLog =
          LoggerFactory.getLogger("solrafen.clouds.aws.s3.jets3t.ISProgressWatcher");

  private static String formatDate(final long pTime) {
    synchronized (sDateFormat) {
      return sDateFormat.format(new Date(pTime));
    }
  }

  /**
   * File name.
   */
  private final String mReportPrefix;

  /**
   * Creates a watcher reporting under the given file name.
   */
  public ISProgressWatcher(final long pBytesToTransfer, final String pFileName) {
    super(pBytesToTransfer);
    mReportPrefix = pFileName;
    // Logs a line with an empty prefix when the watcher is created; with a null file name, no
    // report call logs anything.
    report(false, "", "");

    mListeners = new ArrayList<TxProgressListener>();
  }

  @Override
  public boolean isStarted() {
    return super.isStarted();
  }

  @Override
  public void resetWatcher() {
    // Start is logged and listeners are told only on a reset before the watcher has started; later
    // resets only reset the parent state.
    boolean reportStart = !isStarted();
    super.resetWatcher();
    if (reportStart) {
      report(false, START, "[" + Thread.currentThread().getName() + "] ",
              formatDate(getHistoricStartTimeMS()));
      report(false, START, getHistoricStartTimeMS(), getBytesToTransfer());
      try {
        fireStreamStarted(getHistoricStartTimeMS());
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public long getElapsedTimeMS() {
    return super.getElapsedTimeMS();
  }

  /**
   * Reports data to {@link ISProgressWatcher#sProgressLog}.
   * 
   * @param pDebug
   *          report on debug level if true
   * @param pPrefix
   *          report prefix
   * @param pMessage
   *          report message vargs
   */
  private void report(final boolean pDebug, final String pPrefix, final Object... pMessage) {
    if (mReportPrefix == null) {
      return;
    }
    // Line format is the file name, the prefix, then each argument, separated by tabs. Example:
    // name f.dat, prefix STA: and arguments 1000 and 500 give f.dat, STA:, 1000 and 500 joined by
    // tabs.
    StringBuffer buf = new StringBuffer(mReportPrefix + "\t");
    buf.append(pPrefix);
    for (int i = 0; i < pMessage.length; i++) {
      buf.append("\t" + String.valueOf(pMessage[i]));
    }
    if (pDebug) {
      sProgressLog.debug(buf.toString());
    } else {
      sProgressLog.info(buf.toString());
    }
  }

  private final List<TxProgressListener> mListeners;

  /**
   * Get snapshot of listeners for faster iteration.
   * 
   * @return listeners snapshot of this object
   */
  private TxProgressListener[] getListeners() {
    // Copies the list so each notification loop runs over a snapshot, unaffected by listeners
    // added or removed meanwhile.
    return mListeners.toArray(new TxProgressListener[mListeners.size()]);
  }

  @Override
  public void updateBytesTransferred(final long pByteCount) {
    super.updateBytesTransferred(pByteCount);
    if (sProgressLog.isDebugEnabled()) {
      report(true, UPDATE, System.currentTimeMillis(), pByteCount);
    }
    // Each listener receives the same byte count that was passed to this call.
    for (TxProgressListener l : getListeners()) {
      l.progress(pByteCount);
    }
  }

  protected void streamHalted() {
  }

  @Override
  protected void clearHistory() { // jets3t calls it from close() only
    streamClosed(CLOSED);
  }

  private void streamClosed(final String pReason) {
    // End time is taken before the parent clears its history.
    long end = System.currentTimeMillis();
    super.clearHistory();
    try {
      if (mReportPrefix != null) {
        // report final stats: bytes, duration in ms and Mbit/s
        double mbps = getBytesTransferred() * 8;
        long duration = (end - getHistoricStartTimeMS());
        mbps = (mbps / (duration * 1000));

        report(false, pReason, end);
        report(false, pReason, "[" + Thread.currentThread().getName() + "] ",
                formatDate(end), getBytesTransferred(), duration, mbps);
      }
    } finally {
      // Listeners are told of the close even if logging throws, and their own errors are printed
      // rather than thrown.
      try {
        fireStreamClosed(end);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Ends the stream like a close, but the final lines carry the EXC: prefix.
   */
  public void onException() {
    streamClosed(EXCEPT);
  }

  @SuppressWarnings("unused")
  protected void removedFromHistory(final Long pSec, final Long pBytes) {
    // History entries with null or 0 bytes are not logged.
    if (pBytes == null || pBytes == 0) {
      return;
    }
    report(false, REMOVED, pSec, pBytes);
  }

  protected void fireStreamStarted(final long pTimeStamp) {
    for (TxProgressListener l : getListeners()) {
      l.streamStarted(pTimeStamp);
    }
  }

  protected void fireStreamClosed(final long pTimeStamp) {
    for (TxProgressListener l : getListeners()) {
      l.streamClosed(pTimeStamp);
    }
  }

  public void addProgressListener(final TxProgressListener pListener) {
    // Duplicates, compared by equals, are ignored, so a listener is notified once per event.
    if (!mListeners.contains(pListener)) {
      mListeners.add(pListener);
    }
  }

  public void removeProgressListener(final TxProgressListener pListener) {
    mListeners.remove(pListener);
  }
}
