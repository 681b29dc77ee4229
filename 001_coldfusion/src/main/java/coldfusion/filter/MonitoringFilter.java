/*
 * Wraps the next link of the chain and measures its call with System.nanoTime, so changes to the
 * wall clock do not skew the figure.
 */
package coldfusion.filter;

import coldfusion.log.CFLogs;

/**
 * Times the requests of one kind and logs how long each took.
 */
public class MonitoringFilter extends FusionFilter {
    private final String requestType;

    public MonitoringFilter(FusionFilter next, String requestType) {
        super(next);
        this.requestType = requestType;
    }

    public void invoke(FusionContext context) throws Throwable {
        long start = System.nanoTime();
        try {
            next.invoke(context);
        } finally {
            // This runs in finally, so calls that throw are logged too; integer division
            // truncates, so 2,500,000 ns logs as 2 ms.
            if (CFLogs.SERVER_LOG.isDebugEnabled())
                CFLogs.SERVER_LOG.debug(requestType + " took " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }
}
