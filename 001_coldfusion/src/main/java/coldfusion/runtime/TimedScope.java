package coldfusion.runtime;

/**
 * A scope that expires after a time without use.
 */
public interface TimedScope {
}
