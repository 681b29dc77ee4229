package coldfusion.filter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests running, when request monitoring is on (system property
 * coldfusion.monitor.request.enabled).
 */
public class RequestMonitorFilter extends FusionFilter
{
    private static final AtomicInteger running = new AtomicInteger();

    public RequestMonitorFilter(FusionFilter next)
    {
        super(next);
    }

    public static boolean isFilterEnabled()
    {
        return Boolean.getBoolean("coldfusion.monitor.request.enabled");
    }

    public static int getRunningRequests()
    {
        return running.get();
    }

    public void invoke(FusionContext context) throws Throwable
    {
        running.incrementAndGet();
        try {
            next.invoke(context);
        } finally {
            running.decrementAndGet();
        }
    }
}
