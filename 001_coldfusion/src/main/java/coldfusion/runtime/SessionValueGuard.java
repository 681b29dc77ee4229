package coldfusion.runtime;

/**
 * Implemented by a stream that writes session scopes and may refuse single session values.
 */
public interface SessionValueGuard {
    /**
     * Whether the value bound to {@code key} may be written as it is.
     */
    boolean allowsSessionValue(Object key, Object value);
}
