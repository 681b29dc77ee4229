package coldfusion.monitor.memory;

/**
 * Stands for the memory tracker of a root and makes it when it is first asked for.
 */
public class MemoryTrackerProxy {
    private final MemoryTrackableRoot root;
    private MemoryTracker tracker;

    public MemoryTrackerProxy(MemoryTrackableRoot root) {
        this.root = root;
    }

    public synchronized MemoryTracker getBuiltInMemoryTracker() {
        if (tracker == null)
            tracker = new MemoryTracker(root);
        return tracker;
    }
}
