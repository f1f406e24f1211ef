package solrafen.clouds.storage;

import solrafen.frameworks.remote.RemoteSession;

/**
 * A session with a cloud storage service, as the transfer proxy holds it.
 */
public interface Connector extends RemoteSession {
}
