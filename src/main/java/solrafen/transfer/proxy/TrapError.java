package solrafen.transfer.proxy;

/**
 * Error codes the transfer proxy reports for a failed session or transfer.
 */
public enum TrapError
{
    INVALID_LOGIN_PASSWORD,
    SESSION_INIT_FAILURE,
    PATH_ALREADY_EXISTS,
    TRANSFER_ERROR
}
