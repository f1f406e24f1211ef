package solrafen.frameworks.transfer;

/**
 * What an upload start found or made: the parts already stored, and the byte up to which the
 * upload is contiguous, from where it goes on.
 */
public interface UploadResume<P>
{
    P[] getParts();

    long getLowestContiguousByte();
}
