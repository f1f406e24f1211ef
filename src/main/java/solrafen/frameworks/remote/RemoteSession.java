package solrafen.frameworks.remote;

/**
 * A session with a remote server.
 */
public interface RemoteSession {

    void connect() throws Exception;

    /**
     * @return true when the session ended cleanly
     */
    boolean disconnect();

    Capabilities getCapabilities();

    /**
     * What the remote server supports.
     */
    interface Capabilities {

        /** @return true when user metadata can be stored with an object */
        boolean supportMetadata();
    }
}
