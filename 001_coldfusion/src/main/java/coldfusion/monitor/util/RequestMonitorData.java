package coldfusion.monitor.util;

/**
 * The monitoring state of the request that the current thread serves.
 */
public class RequestMonitorData {
    private static final ThreadLocal<RequestMonitorData> current = new ThreadLocal<RequestMonitorData>();

    private final boolean monitor;

    public RequestMonitorData(boolean monitor) {
        this.monitor = monitor;
    }

    /**
     * The current thread's monitoring state, or null when its request is not monitored.
     */
    public static RequestMonitorData getCurrent() {
        return current.get();
    }

    /**
     * Makes {@code data} the current thread's state; null clears it.
     */
    public static void setCurrent(RequestMonitorData data) {
        if (data == null)
            current.remove();
        else
            current.set(data);
    }

    /**
     * Whether the request's memory is tracked.
     */
    public boolean doMonitor() {
        return monitor;
    }
}
