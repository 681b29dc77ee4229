package coldfusion.monitor.memory;

/**
 * Tracks the memory of one root object.
 */
public class MemoryTracker {
    private final MemoryTrackableRoot root;

    public MemoryTracker(MemoryTrackableRoot root) {
        this.root = root;
    }
}
