package coldfusion.filter;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * Marks the request as monitored while it runs, when request monitoring is on (system property
 * coldfusion.monitor.request.enabled): its session scopes then track their memory.
 */
public class RequestMonitorFilter extends FusionFilter {
    public RequestMonitorFilter(FusionFilter next) {
        super(next);
    }

    public static boolean isFilterEnabled() {
        return Boolean.getBoolean("coldfusion.monitor.request.enabled");
    }

    public void invoke(FusionContext context) throws Throwable {
        RequestMonitorData previous = RequestMonitorData.getCurrent();
        RequestMonitorData.setCurrent(new RequestMonitorData(true));
        try {
            next.invoke(context);
        } finally {
            RequestMonitorData.setCurrent(previous);
        }
    }
}
