package solrafen.frameworks.job;

/**
 * Turns a store error into the error reported to the job's user.
 */
public interface ErrorTranslator
{
    Throwable translate(Throwable pError);
}
