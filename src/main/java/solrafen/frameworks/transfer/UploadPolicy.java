package solrafen.frameworks.transfer;

/**
 * How an upload sends its bytes: one put, fixed-size parts, or parts as the data arrives.
 */
public enum UploadPolicy
{
    SINGLE_PUT,
    MULTIPART,
    DYNAMIC
}
