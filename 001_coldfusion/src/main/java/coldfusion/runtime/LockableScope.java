package coldfusion.runtime;

/**
 * A scope that requests can lock while they work on it.
 */
public interface LockableScope {
}
