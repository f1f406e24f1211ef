package solrafen.frameworks.remote;

/**
 * Settings of a storage connector and of its service.
 */
public interface StorageConfig {
}
