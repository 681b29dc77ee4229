package coldfusion.monitor.memory;

/**
 * An object whose memory is tracked as a whole, such as a session scope.
 */
public interface MemoryTrackableRoot {
}
