package solrafen.frameworks.transfer;

/**
 * Upload limits of a storage service, from which an upload's policy and sizes are chosen.
 */
public interface StorageSpec
{
    boolean hasMultipartSupport();

    /** Whether parts may have different lengths. */
    boolean isDynamicPartAllowed();

    long getMinimumPartSize();

    long getMaximumPutSize();

    long getMaximumPartSize();

    int getMaximumPartCount();

    long getMaximumFileSize();
}
