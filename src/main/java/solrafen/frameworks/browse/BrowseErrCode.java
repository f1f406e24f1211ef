/*
 * Names why a browse command failed, each code with a fixed message.
 * S3BaseBrowseSession.toBrowseException picks CONNECT_TIMED_OUT, IO_ERROR or
 * SESSION_OPERATION_ERROR from the exception type; commands name codes such as
 * NO_SUCH_FILE_OR_DIRECTORY themselves.
 */
package solrafen.frameworks.browse;

/**
 * Why a browse command failed.
 */
public enum BrowseErrCode {
    NO_SUCH_FILE_OR_DIRECTORY("No such file or directory"),
    NO_PARENT_DIRECTORY("Parent directory does not exist"),
    INVALID_OR_INACCESSIBLE_BUCKET("Invalid or inaccessible bucket"),
    IO_ERROR("I/O error"),
    SESSION_AUTHENTICATION_FAILURE("Authentication failed"),
    CONNECT_TIMED_OUT("Connection timed out"),
    SESSION_OPERATION_ERROR("Operation failed");

    private final String mMessage;

    BrowseErrCode(String pMessage) {
        mMessage = pMessage;
    }

    public String getMessage() {
        return mMessage;
    }
}
