package solrafen.frameworks.acl;

/**
 * Access control to apply to a stored object or bucket. Each store defines its own kinds.
 */
public interface Acl {
}
