package solrafen.frameworks.transfer;

/**
 * A streamed upload source whose parts are gathered as the data arrives. Where none is given, the
 * upload reads a re-readable local file.
 */
public interface GatheringUpload
{
}
