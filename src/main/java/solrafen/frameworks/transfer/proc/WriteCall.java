package solrafen.frameworks.transfer.proc;

import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A call that writes the bytes of a stream to storage. The job running it gives it a fresh
 * stream for each attempt, retries it with its retry handler and translates its last error.
 */
public interface WriteCall<T> extends Callable<T>
{
    void setStream(InputStream pStream);

    ErrorTranslator getErrorTranslator();

    JobRetryHandler getRetryHandler();
}
