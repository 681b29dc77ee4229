package coldfusion.runtime;

/**
 * Hands out the lock objects that scopes are locked on.
 */
public class LockManager {
    private static final LockManager instance = new LockManager();

    private LockManager() {
    }

    public static LockManager get() {
        return instance;
    }

    /**
     * A new lock object, shared with no other holder.
     */
    public Object requestNewLock() {
        return new Object();
    }
}
